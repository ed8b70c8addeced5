/*
 * A Double index such as 2.7 becomes 2 through toInt, then transform runs on items[2].
 */
package info.dornezo.xianzhi.ui.components

class ListIndexMapper3(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = itemAt((index as Number).toInt())

    fun itemAt(index: Int): Any? = transform(items[index])
}
