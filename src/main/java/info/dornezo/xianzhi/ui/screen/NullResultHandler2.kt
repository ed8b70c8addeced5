/*
 * Same behaviour as NullResultHandler: every argument, null included, yields null.
 */
package info.dornezo.xianzhi.ui.screen

object NullResultHandler2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
