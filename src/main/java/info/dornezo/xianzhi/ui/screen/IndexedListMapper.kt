/*
 * Turns a list into a function that transforms the element found at a given index.
 */
package info.dornezo.xianzhi.ui.screen

fun <T, R> List<T>.mapIndexedListElement(transform: (T) -> R): (Int) -> R {
    return { index -> transform(this[index]) }
}
