/*
 * Casts the incoming index to Number, truncates it with toInt, and returns transform of items
 * there.
 */
package info.dornezo.xianzhi.ui.components

class ListIndexMapper2(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = itemAt((index as Number).toInt())

    fun itemAt(index: Int): Any? = transform(items[index])
}
