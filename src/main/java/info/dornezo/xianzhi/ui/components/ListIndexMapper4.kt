package info.dornezo.xianzhi.ui.components

class ListIndexMapper4(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    /**
     * Negative numbers truncate toward zero, so -0.5 reads items[0].
     */
    override operator fun invoke(p1: Any?): Any? = itemAt((p1 as Number).toInt())

    fun itemAt(index: Int): Any? = transform(items[index])
}
