/*
 * Converts a numeric index to Int and returns transform applied to that element; a non-number
 * throws ClassCastException.
 */
package info.dornezo.xianzhi.ui.components

class ListIndexMapper(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = itemAt((index as Number).toInt())
    fun itemAt(index: Int): Any? {
        return transform(items[index])
    }
}
