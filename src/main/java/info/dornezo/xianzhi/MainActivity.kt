/*
 * Starts the app's single Compose screen. On a fresh launch on API 33 or later it asks for the
 * notification permission when that is not yet granted, then sets MainScreen inside ThemeProvider.
 * savedInstanceState is null only on a fresh start, so recreation does not ask again.
 */
package info.dornezo.xianzhi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import info.dornezo.xianzhi.ui.screen.MainScreen
import info.dornezo.xianzhi.ui.theme.ThemeProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Habit reminders need the notification permission, which is asked for at runtime from API 33 on.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The content is set right after this, without waiting for the user's answer.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            ThemeProvider { MainScreen() }
        }
    }
}
