/*
 * Adapts a per-item key function to index form: index 3 gives key(items[3]).
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 检查清单键函数，返回检查清单项目的键。
 */
internal class ChecklistKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
