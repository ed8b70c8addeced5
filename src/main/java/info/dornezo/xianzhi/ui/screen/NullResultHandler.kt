/*
 * Stateless singleton function that returns null for every argument, null included.
 */
package info.dornezo.xianzhi.ui.screen

object NullResultHandler : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
