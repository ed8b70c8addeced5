/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 按索引取出条目并计算其键。
 */
class ItemKeyWrapper(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
