/*
 * Function object that ignores its single argument and always returns null.
 */
package info.dornezo.xianzhi.ui.components

object NoOpCallback : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
