/*
 * Builds the app's navigation back stack and shows it on screen. rememberAppNavBackStack picks a
 * start tab from the active-tab preference, gives the list to AppNavigator and trims the list
 * whenever the observed tab set changes. AppNavigationHost shows that same list through
 * NavDisplay, maps each route key to its screen and animates pushes and pops. The list is shared
 * state: AppNavigator and the trimming effect both change it, and NavDisplay sends back gestures
 * to AppNavigator.goBack() rather than to the onBack parameter.
 */
package info.dornezo.xianzhi.ui.navigation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.screen.ChecklistDetailScreen
import info.dornezo.xianzhi.ui.screen.ChecklistsScreen
import info.dornezo.xianzhi.ui.screen.EditChecklistScreen
import info.dornezo.xianzhi.ui.screen.EditPureTodoScreen
import info.dornezo.xianzhi.ui.screen.HabitDetailScreen
import info.dornezo.xianzhi.ui.screen.HabitsScreen
import info.dornezo.xianzhi.ui.screen.HomeScreen
import info.dornezo.xianzhi.ui.screen.InboxScreen
import info.dornezo.xianzhi.ui.screen.LoginScreen
import info.dornezo.xianzhi.ui.screen.PureTodosScreen
import info.dornezo.xianzhi.ui.screen.RegisterScreen
import info.dornezo.xianzhi.ui.screen.StatisticsScreen
import info.dornezo.xianzhi.ui.screen.SyncDetailScreen
import info.dornezo.xianzhi.ui.screen.TagsScreen
import info.dornezo.xianzhi.ui.screen.TodoReorderScreen
import info.dornezo.xianzhi.ui.screen.AboutScreen
import info.dornezo.xianzhi.ui.screen.ProfileScreen
import info.dornezo.xianzhi.ui.screen.SettingsScreen
import info.dornezo.xianzhi.ui.screen.UserDayScreen
import androidx.navigation3.ui.NavDisplay
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

/**
 * Both push and pop use this slide length. The fade is half as long (175 vs 350 ms), so a page is
 * fully faded in or out halfway through its slide.
 */
const val slideDurationMillis = 350
const val fadeDurationMillis = 175

@Composable
fun rememberAppNavBackStack(): SnapshotStateList<NavKey> {
    val context = LocalContext.current
    // The preferences object is created once per composition. The synchronous read of the tabs
    // seeds collectAsState, so the first frame already has a real tab set rather than an empty
    // one.
    val preferences = remember { AppPreferences(context) }
    val defaultTabs = remember { preferences.getActiveTabs() }

    val activeTabs by preferences.observeActiveTabs().collectAsState(initial = defaultTabs)

    // Start on the first active tab.
    val startTab = when {
        // Tabs are checked in the order home, pureTodo, checklists, habits. For example,
        // {"habits","checklists"} starts on ChecklistsRoute. If none of the four keys is present,
        // the start is HomeRoute, even though home is not active.
        activeTabs.contains("home") -> HomeRoute
        activeTabs.contains("pureTodo") -> PureTodosRoute
        activeTabs.contains("checklists") -> ChecklistsRoute
        activeTabs.contains("habits") -> HabitsRoute
        else -> HomeRoute
    }
    // Because of remember, startTab only seeds the list on first composition. Later tab changes do
    // not rebuild the list; the LaunchedEffect below edits it in place.
    val backStack = remember { mutableStateListOf<NavKey>(startTab) }
    // Hand the back stack to the app-wide navigator.
    AppNavigator.attach(backStack)
    // When the set of active tabs changes, adjust the stack: remove tab routes
    // that are no longer active and make sure the first entry is an active tab.
    LaunchedEffect(activeTabs) {
        // Uses the same priority order as startTab, but on the tab set that is current when the
        // effect runs.
        val landingTab = when {
            activeTabs.contains("home") -> HomeRoute
            activeTabs.contains("pureTodo") -> PureTodosRoute
            activeTabs.contains("checklists") -> ChecklistsRoute
            activeTabs.contains("habits") -> HabitsRoute
            else -> HomeRoute
        }

        // Holds only the active tab routes, so it is empty when none of the four keys is present.
        // In that case step 1 removes every tab route, and step 2 puts HomeRoute at the bottom.
        val tabRoutes = buildSet<NavKey> {
            if (activeTabs.contains("home")) add(HomeRoute)
            if (activeTabs.contains("pureTodo")) add(PureTodosRoute)
            if (activeTabs.contains("checklists")) add(ChecklistsRoute)
            if (activeTabs.contains("habits")) add(HabitsRoute)
        }

        // 1. Remove any tab entries that are no longer active (by route identity).
        val iterator = backStack.iterator()
        // Goes through an iterator so entries can be removed while walking the list. Every
        // inactive tab route is dropped at any depth, duplicates included. Other routes are kept,
        // so turning off pureTodo changes [Home, ChecklistDetail, PureTodos] into [Home,
        // ChecklistDetail].
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry in setOf(HomeRoute, PureTodosRoute, ChecklistsRoute, HabitsRoute) && entry !in tabRoutes) {
                iterator.remove()
            }
        }

        // 2. Fix the first entry.
        if (backStack.isEmpty()) {
            // The list is empty only when every entry was a now-inactive tab route. For example,
            // [Habits] becomes empty when habits is turned off.
            backStack.add(landingTab)
        } else if (backStack[0] !in tabRoutes && backStack[0] != SettingsRoute) {
            // A first entry that is still an active tab is kept even if it is not landingTab, so
            // turning on a higher-priority tab does not reset the user's current root. The bottom
            // bar's Settings root stays too, so its tab switches can be flipped in place. Otherwise
            // step 1 removed the root, and the landing tab goes under the pages pushed above it.
            backStack.add(0, landingTab)
        }

        // If the first entry is an active tab but not the landing tab, leave
        // it untouched.
    }

    // Returns the same list instance on every recomposition, so the host and AppNavigator keep
    // working on one shared stack.
    return backStack
}

@Composable
fun AppNavigationHost(
    backStack: SnapshotStateList<NavKey>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The decorator keeps each entry's saveable state while it stays on the stack. On push, the
    // new page enters from a full width to the right while the old one moves left by a quarter
    // width. Pop and predictive pop mirror this: with a width of 1080 px, the page coming back
    // starts at -270 and the leaving page ends at 1080.
    NavDisplay(
        backStack = backStack,
        modifier = modifier,
        onBack = { AppNavigator.goBack() },
        entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator()),
        transitionSpec = {
            (slideInHorizontally(
                animationSpec = tween(slideDurationMillis, easing = FastOutSlowInEasing),
            ) { it } + fadeIn(tween(fadeDurationMillis, easing = FastOutSlowInEasing)))
                .togetherWith(
                    slideOutHorizontally(
                        animationSpec = tween(slideDurationMillis, easing = FastOutSlowInEasing),
                    ) { -it / 4 } + fadeOut(tween(fadeDurationMillis, easing = FastOutSlowInEasing)),
                )
        },
        popTransitionSpec = {
            (slideInHorizontally(
                animationSpec = tween(slideDurationMillis, easing = FastOutSlowInEasing),
            ) { -it / 4 } + fadeIn(tween(fadeDurationMillis, easing = FastOutSlowInEasing)))
                .togetherWith(
                    slideOutHorizontally(
                        animationSpec = tween(slideDurationMillis, easing = FastOutSlowInEasing),
                    ) { it } + fadeOut(tween(fadeDurationMillis, easing = FastOutSlowInEasing)),
                )
        },
        predictivePopTransitionSpec = {
            (slideInHorizontally(
                animationSpec = tween(slideDurationMillis, easing = FastOutSlowInEasing),
            ) { -it / 4 } + fadeIn(tween(fadeDurationMillis, easing = FastOutSlowInEasing)))
                .togetherWith(
                    slideOutHorizontally(
                        animationSpec = tween(slideDurationMillis, easing = FastOutSlowInEasing),
                    ) { it } + fadeOut(tween(fadeDurationMillis, easing = FastOutSlowInEasing)),
                )
        },
        entryProvider = { route ->
            NavEntry(route) { key ->
                when (key) {
                    // ── Main Tab Pages (Home / Todo / Checklist / Habit) ──────────
                    HomeRoute -> HomeScreen(onBack)
                    // Only the four tab screens get the caller's onBack; every other screen is
                    // built without it.
                    PureTodosRoute -> PureTodosScreen(onBack)
                    ChecklistsRoute -> ChecklistsScreen(onBack)
                    HabitsRoute -> HabitsScreen(onBack)

                    // Object routes are matched by equality. Routes that carry data are matched
                    // with is, and their arguments are read from the key.
                    TagsRoute -> TagsScreen()
                    SettingsRoute -> SettingsScreen()
                    is ChecklistDetailRoute -> ChecklistDetailScreen(key.uuid, key.ownerUserId)

                    // -1 stands for no checklist id.
                    is EditChecklistRoute -> EditChecklistScreen(
                        key.uuid.takeIf { it != -1L },
                        key.mode,
                    )

                    is EditPureTodoRoute -> EditPureTodoScreen(key.uid)

                    is HabitDetailRoute -> HabitDetailScreen(key.uid)

                    InboxRoute -> InboxScreen()

                    is StatisticsRoute -> StatisticsScreen(key.mode)

                    ProfileRoute -> ProfileScreen()

                    is UserDayRoute -> UserDayScreen(key.date, key.ownerUserId)

                    LoginRoute -> LoginScreen()

                    RegisterRoute -> RegisterScreen()

                    is TodoReorderRoute -> TodoReorderScreen(key.checklistUid)

                    AboutRoute -> AboutScreen()

                    // Any NavKey not listed falls through to the else branch, which throws
                    // IllegalStateException when the entry is composed. A new route type therefore
                    // needs its own branch here.
                    SyncDetailRoute -> SyncDetailScreen()

                    else -> error("Unknown route: $key")
                }
            }
        },
    )
}
