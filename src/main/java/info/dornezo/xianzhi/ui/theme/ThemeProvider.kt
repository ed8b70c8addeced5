/*
 * Wraps Compose content in a MaterialTheme whose dark or light mode comes from the darkTheme flow
 * of a ThemeViewModel. On Android 12 (API 31) and newer, the collected flag picks a
 * wallpaper-based dynamic color scheme. Older versions fall back to the stock Material 3 schemes.
 * After each recomposition, a side effect matches the system bar icons to the mode.
 */
package info.dornezo.xianzhi.ui.theme

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.StateFlow

val AppTypography = Typography()

@Composable
fun ThemeProvider(content: @Composable () -> Unit) {
    val context: Context = LocalContext.current

    val darkModeFlow: StateFlow<Boolean> = viewModel<ThemeViewModel>(
        factory = ThemeViewModel.ThemeViewModelFactory(
            context
        )
    ).darkTheme
    val darkModeState: State<Boolean> = darkModeFlow.collectAsState()
    val isDark: Boolean by darkModeState

    // 动态取色
    val colorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isDark) {
        dynamicDarkColorScheme(context)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isDark) {
        dynamicLightColorScheme(context)
    } else if (isDark) {
        darkColorScheme()
    } else {
        lightColorScheme()
    }

    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs only after a successful composition, so the window is changed only for a
        // theme that is actually applied. Edit-mode views, such as previews, skip it.
        SideEffect {
            updateSystemBars(context, view, isDark)
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        content = content
    )
}

private fun updateSystemBars(
    context: Context,
    view: View,
    isDark: Boolean
) {
    (context as? Activity)?.window?.apply {
        isNavigationBarContrastEnforced = false
        // A light appearance means dark icons, so it is the inverse of isDark.
        WindowCompat.getInsetsController(this, view).isAppearanceLightStatusBars = !isDark
        WindowCompat.getInsetsController(this, view).isAppearanceLightNavigationBars = !isDark
    }
}
