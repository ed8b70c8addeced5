package info.dornezo.xianzhi.ui.screen

// Adapts an item-based lambda to the index-based lookup of a lazy list
class LazyIndexAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list access.
     */
    fun mapIndex(index: Int): Any? = key(items[index])
    override fun invoke(index: Int): Any? = mapIndex(index)
}
