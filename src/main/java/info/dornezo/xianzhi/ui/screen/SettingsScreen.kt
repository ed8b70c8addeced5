/*
 * Lists links to the tags, profile, sync and about screens, then the theme choice and switches for
 * which bottom-bar tabs are enabled. The theme mode comes from ThemeViewModel, which is built with
 * the context through its factory, and is changed through setThemeMode. Active tabs come from
 * AppPreferences as a flow. Each switch writes back with setTabActive, and the new set reaches the
 * screen through that same flow.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.AboutRoute
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ProfileRoute
import info.dornezo.xianzhi.ui.navigation.SyncDetailRoute
import info.dornezo.xianzhi.ui.navigation.TagsRoute
import info.dornezo.xianzhi.ui.theme.ThemeMode
import info.dornezo.xianzhi.ui.theme.ThemeViewModel

/**
 * A list of ordered pairs, so the radio rows appear in this order.
 */
private val themeLabels = listOf(ThemeMode.SYSTEM to "跟随系统", ThemeMode.LIGHT to "浅色", ThemeMode.DARK to "深色")
/**
 * Must hold a label for every entry of AppPreferences.ALL_TABS, because getValue throws
 * NoSuchElementException for a missing key.
 */
private val tabLabels = mapOf("home" to "首页", "pureTodo" to "待办", "checklists" to "清单", "habits" to "习惯")

/** 设置：标签、账号、同步、关于的入口，主题模式，底部栏启用的标签页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val themeViewModel: ThemeViewModel = viewModel(factory = ThemeViewModel.ThemeViewModelFactory(context))
    val themeMode by themeViewModel.themeMode.collectAsState()
    // Remembered, so recomposition reuses one AppPreferences instance.
    val preferences = remember { AppPreferences(context) }
    // Read through the flow, not the blocking getActiveTabs(): during composition that read was
    // seen to hang, waiting on the store's first read that ThemeViewModel's collector had begun on
    // this same main thread.
    val activeTabs by remember { preferences.observeActiveTabs() }.collectAsState(initial = null)

    Scaffold(topBar = { TopAppBar(title = { Text("设置") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            listOf<Pair<String, NavKey>>("标签" to TagsRoute, "账号" to ProfileRoute, "同步" to SyncDetailRoute, "关于" to AboutRoute)
                .forEach { (label, route) ->
                    ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable { AppNavigator.navigate(route) })
                }
            SectionTitle("主题")
            themeLabels.forEach { (mode, label) ->
                ListItem(
                    headlineContent = { Text(label) },
                    trailingContent = { RadioButton(selected = themeMode == mode, onClick = null) },
                    modifier = Modifier.clickable { themeViewModel.setThemeMode(mode) },
                )
            }
            SectionTitle("标签页")
            // Null until the flow's first value arrives, so until then the tab switches are left
            // out instead of being shown unchecked.
            activeTabs?.let { activeTabs -> AppPreferences.ALL_TABS.forEach { tab ->
                ListItem(
                    headlineContent = { Text(tabLabels.getValue(tab)) },
                    trailingContent = { Switch(checked = tab in activeTabs, onCheckedChange = null) },
                    modifier = Modifier.toggleable(tab in activeTabs) { preferences.setTabActive(tab, it) },
                )
            } }
        }
    }
}
