/*
 * Keeps the app's night mode in step with a stored theme choice and with the system's dark
 * setting. A configuration-change receiver refreshes systemDarkFlow, and darkTheme combines that
 * flow with themeMode into the flag the UI reads. A coroutine started in init applies the current
 * mode to AppCompatDelegate and then each later mode. The receiver is registered on the
 * application context at construction and unregistered in onCleared.
 */
package info.dornezo.xianzhi.ui.theme

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import info.dornezo.xianzhi.data.preference.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 主题管理ViewModel
 * 负责管理应用主题状态和主题模式的更改，使用偏好设置持久化，监听系统主题变化
 */
class ThemeViewModel(private val context: Context) : ViewModel() {

    // 偏好设置和主题模式状态流，供UI订阅
    private val preferences = AppPreferences(context)
    /**
     * Holds SYSTEM until the preference flow emits. The collector launched in init keeps this flow
     * subscribed for as long as viewModelScope is active.
     */
    val themeMode: StateFlow<ThemeMode> = preferences.themeModeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ThemeMode.SYSTEM)
    
    // 系统主题模式状态流
    private val systemDarkFlow = MutableStateFlow(isSystemInDarkMode())
    
    // 系统主题监听Receiver，接收主题变化广播
    private val uiModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This action fires for any configuration change, not only night mode, so the dark
            // flag is read again on each one.
            if (intent?.action == Intent.ACTION_CONFIGURATION_CHANGED) {
                // 系统主题已更改，更新状态流
                systemDarkFlow.value = isSystemInDarkMode()
                
                // 如果当前为跟随系统模式，重新应用以确保同步
                viewModelScope.launch {
                    if (themeMode.value == ThemeMode.SYSTEM) {
                        applyThemeMode(ThemeMode.SYSTEM)
                    }
                }
            }
        }
    }
    
    // 初始化：注册广播接收器，监听系统主题变化，同步主题模式
    init {
        try {
            // 注册系统主题变化广播接收器
            val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            // The receiver is registered on the application context, not on an activity, and
            // onCleared unregisters it from that same context.
            context.applicationContext.registerReceiver(uiModeReceiver, filter)
            
            // 应用当前保存的主题模式并监听主题模式变化
            viewModelScope.launch {
                // 应用初始主题模式
                applyThemeMode(themeMode.value)
                // 监听主题模式变化并同步应用
                themeMode.collect { mode ->
                    applyThemeMode(mode)
                }
            }
        } catch (e: Exception) {
            // 捕获并打印可能的异常
            e.printStackTrace()
        }
    }
    
    // 计算实际应用的主题状态 (true=深色, false=浅色)，供UI订阅
    val darkTheme: StateFlow<Boolean> = combine(themeMode, systemDarkFlow) { mode, systemDark ->
        when (mode) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            // Only SYSTEM follows the device. For example, SYSTEM with systemDark false yields
            // false, while DARK yields true whatever systemDark is.
            ThemeMode.SYSTEM -> systemDark
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), isSystemInDarkMode())
    
    /**
     * 应用主题模式到AppCompatDelegate
     * 根据不同主题模式设置相应的夜间模式
     */
    private fun applyThemeMode(mode: ThemeMode) {
        when (mode) {
            ThemeMode.SYSTEM -> {
                // Reads the configuration again rather than the flow, so a change the receiver did
                // not report is still applied here.
                val isDarkMode = isSystemInDarkMode()
                // 更新系统主题状态流，若状态未变化则不触发更新
                systemDarkFlow.value = isDarkMode
                
                AppCompatDelegate.setDefaultNightMode(
                    if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES
                    else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
            ThemeMode.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            ThemeMode.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }
    
    /**
     * 判断系统当前是否使用暗色主题
     */
    private fun isSystemInDarkMode(): Boolean {
        val config = context.resources.configuration
        // If uiMode holds both a night flag and a UI-type flag, the mask keeps only the night
        // bits, so the type flag cannot affect the comparison.
        val nightModeFlags = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * 更新主题模式
     * @param mode 新的主题模式
     */
    fun setThemeMode(mode: ThemeMode) {
        // Stores the choice, then applies it at once instead of waiting for the preference flow to
        // reach the collector started in init.
        preferences.setThemeMode(mode)
        applyThemeMode(mode)
    }
    
    /**
     * ViewModel被清除时注销广播接收器
     */
    override fun onCleared() {
        super.onCleared()
        // unregisterReceiver throws if the receiver was never registered, as happens when
        // registration in init failed, and that exception is caught here.
        try {
            context.applicationContext.unregisterReceiver(uiModeReceiver)
        } catch (e: Exception) {
            // 捕获并打印可能的异常
            e.printStackTrace()
        }
    }
    
    /**
     * ThemeViewModel工厂类
     * 用于创建ThemeViewModel实例并注入Context
     */
    class ThemeViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(ThemeViewModel::class.java)) {
                // 使用Application Context创建实例
                @Suppress("UNCHECKED_CAST")
                return ThemeViewModel(context.applicationContext) as T
            }
            throw IllegalArgumentException("未知的ViewModel类型")
        }
    }
}
