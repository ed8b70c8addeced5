/*
 * A single shared key function whose Nothing? result can only be null.
 */
package info.dornezo.xianzhi.ui.screen

/**
 * 空键函数，返回null。
 */
internal object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
