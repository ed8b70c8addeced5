/*
 * Builds the app's bottom navigation bar over a Navigation 3 back stack. items() picks the tabs
 * whose keys are in the active-tab set from AppPreferences, keeps their fixed order and appends
 * Settings. BottomBar observes that set as Compose state and redraws when it changes. A tab shows
 * as selected when its route is the first entry of the back stack. NavigationHost passes the same
 * back stack to AppNavigationHost.
 */
package app.nav

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation3.runtime.NavKey
import info.dornezo.xianzhi.XianZhiApp
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.AppNavigationHost
import info.dornezo.xianzhi.ui.navigation.ChecklistsRoute
import info.dornezo.xianzhi.ui.navigation.HabitsRoute
import info.dornezo.xianzhi.ui.navigation.HomeRoute
import info.dornezo.xianzhi.ui.navigation.PureTodosRoute
import info.dornezo.xianzhi.ui.navigation.SettingsRoute

/** The bottom bar: one item per active tab, in a fixed order, then Settings. */
object BottomNavRegistry {
    class Item(val route: NavKey, val navItem: NavItem)

    /**
     * The string keys are matched against the stored active-tab set, and the list order is the bar
     * order.
     */
    private val tabs = listOf(
        "home" to Item(HomeRoute, NavItem.Home),
        "pureTodo" to Item(PureTodosRoute, NavItem.PureTodos),
        "checklists" to Item(ChecklistsRoute, NavItem.Checklists),
        "habits" to Item(HabitsRoute, NavItem.Habits),
    )
    private val settings = Item(SettingsRoute, NavItem.Settings)

    /**
     * When no set is given, the default reads the preferences through XianZhiApp.instance.
     * Settings is appended even when the set is empty, so the bar always has at least one item.
     */
    fun items(activeTabs: Set<String> = AppPreferences(XianZhiApp.instance).getActiveTabs()): List<Item> =
        tabs.filter { it.first in activeTabs }.map { it.second } + settings

    @Composable
    fun NavigationHost(backStack: SnapshotStateList<NavKey>, onBack: () -> Unit, modifier: Modifier = Modifier) {
        AppNavigationHost(backStack = backStack, onBack = onBack, modifier = modifier)
    }

    @Composable
    fun BottomBar(backStack: SnapshotStateList<NavKey>) {
        val preferences = AppPreferences(LocalContext.current)
        // remember keeps a single flow across recompositions. The stored value read now is the
        // initial state, so the first frame already shows the right tabs.
        val activeTabs by remember { preferences.observeActiveTabs() }.collectAsState(initial = preferences.getActiveTabs())
        NavigationBar {
            items(activeTabs).forEach { item ->
                NavigationBarItem(
                    selected = backStack.firstOrNull() == item.route,
                    // A tap makes that route the root of the back stack.
                    onClick = {
                        backStack.clear()
                        backStack.add(item.route)
                    },
                    icon = { Icon(item.navItem.icon, contentDescription = null) },
                    label = { Text(item.navItem.label) }
                )
            }
        }
    }
}
