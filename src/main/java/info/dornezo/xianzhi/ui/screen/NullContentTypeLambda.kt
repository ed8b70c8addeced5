/*
 * A single shared content-type function that returns null for every item.
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 空内容类型函数，返回null。
 */
internal object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
