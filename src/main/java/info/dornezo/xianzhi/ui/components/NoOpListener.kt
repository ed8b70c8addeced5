/*
 * Accepts any value as a one-argument function and returns null, doing nothing.
 */
package info.dornezo.xianzhi.ui.components

object NoOpListener : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
