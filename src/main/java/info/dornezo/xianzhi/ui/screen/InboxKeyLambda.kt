/*
 * Maps a list index to key(items[idx]), giving a per-item key an index form.
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 收集箱键函数，返回收集箱项目的键。
 */
internal class InboxKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
