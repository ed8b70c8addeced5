package info.dornezo.xianzhi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import info.dornezo.xianzhi.ui.screen.MainScreen
import info.dornezo.xianzhi.ui.theme.ThemeProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ThemeProvider { MainScreen() }
        }
    }
}
