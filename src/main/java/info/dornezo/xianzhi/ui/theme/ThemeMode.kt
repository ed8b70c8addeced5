/*
 * Three theme choices, each tied to an integer value from 0 to 2.
 */
package info.dornezo.xianzhi.ui.theme

enum class ThemeMode(val value: Int) {
    SYSTEM(0),
    LIGHT(1),
    DARK(2)
}
