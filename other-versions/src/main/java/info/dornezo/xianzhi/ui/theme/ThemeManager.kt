/*
 * Holds the app's theme choice as state flows backed by AppPreferences and turns it into Material
 * 3 color schemes. Theme type and custom color are mutable flows that two collectors, started at
 * construction, fill from stored values. Palette style, AMOLED and dark mode are derived flows
 * that stay shared while they have subscribers. Public setters change in-memory state first and
 * then write to preferences, and those writes come back through the collectors. getColorScheme
 * builds a scheme from the system, from the custom seed, or from a registry entry, depending on
 * the current type.
 */
package info.dornezo.xianzhi.ui.theme

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.materialkolor.PaletteStyle
import info.dornezo.xianzhi.data.preference.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import unnamed.ColorSchemeBuilder
import unnamed.ThemeInfo
import unnamed.ThemeRegistry

/**
 * 主题管理器 — 维护当前主题、自定义主色与调色板设置，并持久化到 [AppPreferences]。
 *
 * 内置主题通过 [ThemeRegistry] 统一注册 + 按 Category 查询。
 */
class ThemeManager(
    private val context: Context,
) : ViewModel() {

    /**
     * Lets ViewModelProvider build ThemeManager with a Context. Asking for a class that
     * ThemeManager cannot be assigned to fails the require with IllegalArgumentException.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(ThemeManager::class.java)) { "Unknown ViewModel class" }
            return ThemeManager(context) as T
        }
    }

    private val appPreferences = AppPreferences(context)

    // ── 持久化数据 ──

    private val _themeType = MutableStateFlow(ThemeType.MODERN_BLUE)
    val themeType: StateFlow<ThemeType> = _themeType

    /**
     * Seed color used until the stored custom color is first emitted.
     */
    private val _customColor = MutableStateFlow(Color(0xFF6750A4))
    val customColor: StateFlow<Color> = _customColor

    /**
     * Maps the stored id to a PaletteStyle by name, so it matches setPaletteStyle, which stores
     * style.name. For example, "Rainbow" becomes Rainbow, while an unknown id such as "Foo"
     * becomes TonalSpot. The Unit source emits once, so the result follows only the stored id.
     */
    val paletteStyle: StateFlow<PaletteStyle> = combine(
        appPreferences.getPaletteStyleId(),
        MutableStateFlow(Unit),
    ) { id, _ ->
        when (id) {
            "Content" -> PaletteStyle.Content
            "Rainbow" -> PaletteStyle.Rainbow
            "FruitSalad" -> PaletteStyle.FruitSalad
            "Fidelity" -> PaletteStyle.Fidelity
            "Neutral" -> PaletteStyle.Neutral
            "Monochrome" -> PaletteStyle.Monochrome
            "Expressive" -> PaletteStyle.Expressive
            "TonalSpot" -> PaletteStyle.TonalSpot
            "Vibrant" -> PaletteStyle.Vibrant
            else -> PaletteStyle.TonalSpot
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PaletteStyle.TonalSpot)

    /**
     * Reads as false until the preference flow first emits while the flow has a subscriber.
     */
    val isAmoled: StateFlow<Boolean> = appPreferences.getIsAmoled()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // SYSTEM 模式使用构造时读取的系统深色状态
    private val isDarkTheme: StateFlow<Boolean> = combine(
        appPreferences.getThemeMode(),
        MutableStateFlow(isSystemDarkMode()),
    ) { mode, systemDark ->
        when (mode) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            ThemeMode.SYSTEM -> systemDark
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // ── 构造时加载保存的主题 ──

    init {
        loadSavedTheme()
    }

    /**
     * Both collectors run for the ViewModel's lifetime, so every later preference write, including
     * those from persistTheme, is reflected in _themeType and _customColor.
     */
    private fun loadSavedTheme() {
        viewModelScope.launch {
            appPreferences.getThemeTypeId().collect { typeId ->
                _themeType.value = ThemeType.fromId(typeId)
            }
        }

        viewModelScope.launch {
            appPreferences.getCustomPrimaryColor().collect { colorValue ->
                _customColor.value = Color(colorValue)
            }
        }
    }

    // ── 公共方法 ──

    fun applyWallpaperTheme() {
        // On success the type becomes CUSTOM before persisting, so persistTheme also saves the
        // color. Any exception is printed and leaves the state as it was.
        viewModelScope.launch {
            try {
                val color = DynamicColorExtractor.extractFromWallpaper(context)
                val normalized = DynamicColorExtractor.normalizeColor(color)
                _customColor.value = normalized
                _themeType.value = ThemeType.CUSTOM
                persistTheme()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses value snapshots. Until paletteStyle and isAmoled are collected, their values stay
     * TonalSpot and false.
     */
    fun getColorScheme(isDark: Boolean): ColorScheme = when (val type = _themeType.value) {
        ThemeType.SYSTEM_DYNAMIC -> {
            // A null system scheme falls back to the MODERN_BLUE registry entry.
            ColorSchemeBuilder.systemScheme(context, isDark)
                ?: buildColorScheme(ThemeType.MODERN_BLUE, isDark)
        }
        ThemeType.CUSTOM -> {
            val palette = ColorSchemeBuilder.normalize(_customColor.value)
            if (isDark) ColorSchemeBuilder.darkScheme(palette, paletteStyle.value, isAmoled.value)
            else ColorSchemeBuilder.lightScheme(palette, paletteStyle.value, isAmoled.value)
        }
        else -> buildColorScheme(type, isDark)
    }

    fun switchTheme(themeType: ThemeType) {
        viewModelScope.launch {
            _themeType.value = themeType
            persistTheme()
        }
    }

    /**
     * CUSTOM is built on the fly from the current color. Other types are looked up in the
     * registry, and the MODERN_BLUE lookup under !! must succeed or this throws.
     */
    fun getCurrentTheme() = when (_themeType.value) {
        ThemeType.CUSTOM -> ThemeInfo(
            ThemeType.CUSTOM, "自定义主题", "基于提取颜色的自定义主题",
            _customColor.value, false, ThemeCategory.CUSTOM,
        )
        else -> ThemeRegistry.findTheme(_themeType.value) ?: ThemeRegistry.findTheme(ThemeType.MODERN_BLUE)!!
    }

    fun getAllThemes(): List<ThemeInfo> = ThemeRegistry.allThemes()
    fun getThemesByCategory(category: ThemeCategory) = ThemeRegistry.byCategory(category)

    fun setCustomPrimaryColor(color: Long) {
        viewModelScope.launch {
            _customColor.value = Color(color)
            // The color is written to preferences only while CUSTOM is active. Otherwise it
            // changes in memory only.
            if (_themeType.value == ThemeType.CUSTOM) persistTheme()
        }
    }

    fun setAmoled(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setIsAmoled(enabled) }
    }

    fun setPaletteStyle(style: PaletteStyle) {
        viewModelScope.launch { appPreferences.setPaletteStyleId(style.name) }
    }

    // ── 内部 ──

    private suspend fun persistTheme() {
        // The type id is always written. The color is written only for CUSTOM, so a stored color
        // survives switches to other themes.
        appPreferences.setThemeTypeId(_themeType.value.id)
        if (_themeType.value == ThemeType.CUSTOM) {
            appPreferences.setCustomPrimaryColor(_customColor.value.toArgb())
        }
    }

    fun isSystemDarkMode(): Boolean {
        // The mask keeps only the night bits of uiMode. Only UI_MODE_NIGHT_YES counts as dark, so
        // an undefined night mode reads as light.
        val currentNightMode = context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Always goes through the registry path, so SYSTEM_DYNAMIC and CUSTOM get no special handling
     * here.
     */
    fun previewColorScheme(themeType: ThemeType, isDark: Boolean): ColorScheme =
        buildColorScheme(themeType, isDark)

    private fun buildColorScheme(themeType: ThemeType, isDark: Boolean): ColorScheme {
        // Types missing from the registry render with MODERN_BLUE's seed color.
        val theme = ThemeRegistry.findTheme(themeType) ?: ThemeRegistry.findTheme(ThemeType.MODERN_BLUE)!!
        val style = paletteStyle.value
        val amoled = isAmoled.value
        return if (isDark) ColorSchemeBuilder.darkScheme(theme.color, style, amoled)
        else ColorSchemeBuilder.lightScheme(theme.color, style, amoled)
    }

    // ── 暴露状态 ──

    val currentDarkTheme: StateFlow<Boolean> get() = isDarkTheme
}
