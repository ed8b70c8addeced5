/*
 * A second function that ignores its argument and always returns null.
 */
package info.dornezo.xianzhi.ui.screen

internal val returnNullFunctionTwo: (Any?) -> Nothing? = { null }
