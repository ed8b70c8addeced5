/*
 * A shared function that ignores its argument and always returns null.
 */
package info.dornezo.xianzhi.ui.screen

internal val returnNullFunction: (Any?) -> Nothing? = { null }
