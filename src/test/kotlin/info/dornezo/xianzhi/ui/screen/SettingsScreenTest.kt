/*
 * Tests the settings and about screens with real AppPreferences. The about test uses host to check
 * navigation there and back. The other tests render SettingsScreen alone, flip its choices and
 * switches, and read back the stored preference and the applied night mode.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.AboutRoute
import info.dornezo.xianzhi.ui.navigation.SettingsRoute
import info.dornezo.xianzhi.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val compose = newComposeRule()
    @get:Rule val rules = composeRules(compose)
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

    @Test
    fun aboutShowsNameAndVersion() {
        // Back on the about screen pops it, which leaves only the settings key.
        val stack = compose.host(SettingsRoute) { if (it == AboutRoute) AboutScreen() else SettingsScreen() }
        compose.onNodeWithText("关于").performClick()
        compose.onNodeWithText("XianZhi").assertExists()
        compose.onNodeWithText("版本 1.0").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(listOf(SettingsRoute), stack.toList())
    }

    private fun showSettings() {
        compose.setContent { SettingsScreen() }
        // Waits until all four tab switches are composed.
        compose.await { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 4 }
    }

    @Test
    fun themeModeIsStoredAndApplied() {
        showSettings()
        // Picking dark stores the mode and applies it through AppCompatDelegate at once.
        compose.onNodeWithText("深色").performScrollTo().performClick()
        assertEquals(ThemeMode.DARK, prefs.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        compose.onNodeWithText("浅色").performScrollTo().performClick()
        assertEquals(ThemeMode.LIGHT, prefs.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun tabsSwitchOffAndTheStartTabFollowsButTheLastStaysOn() {
        showSettings()
        // Finds a switch by its label text together with being toggleable.
        fun switch(label: String) = compose.onNode(isToggleable() and hasText(label))
        switch("首页").performScrollTo().performClick()
        assertEquals(setOf("pureTodo", "checklists", "habits"), prefs.getActiveTabs())
        // Polls, because the switch shows its new state only after recomposition.
        compose.await { runCatching { switch("首页").assertIsOff() }.isSuccess }
        // Turning all three remaining tabs off leaves habits on; it is the last tab, so it cannot
        // be switched off.
        listOf("待办", "清单", "习惯").forEach { switch(it).performScrollTo().performClick() }
        compose.await { runCatching { switch("清单").assertIsOff() }.isSuccess }
        switch("习惯").assertIsOn()
        assertEquals(setOf("habits"), prefs.getActiveTabs())
    }
}
