/*
 * Names the groups that themes are sorted into, each with a Chinese label for display.
 */
package info.dornezo.xianzhi.ui.theme

enum class ThemeCategory(val displayName: String) {
    SYSTEM("系统"),
    MODERN("现代"),
    CLASSIC("经典"),
    NEUTRAL("中性"),
    SEASONAL("季节"),
    PANTONE("潘通色"),
    NATURE("自然"),
    CUSTOM("自定义")
}
