/*
 * Turns a per-item content-type function into an index-based one, so index idx yields
 * contentType(items[idx]).
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 检查清单内容类型函数，返回检查清单项目的内容类型。
 */
internal class ChecklistContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
