/*
 * Lets index-based callers use a per-item content-type function: index 0 gives
 * contentType(items[0]).
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 按索引取出条目并计算其内容类型。
 */
class ItemTypeWrapperAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
