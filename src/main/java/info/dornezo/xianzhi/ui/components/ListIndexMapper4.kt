/*
 * An index outside items throws from the list lookup before transform is ever called.
 */
package info.dornezo.xianzhi.ui.components

class ListIndexMapper4(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = itemAt((index as Number).toInt())

    fun itemAt(index: Int): Any? = transform(items[index])
}
