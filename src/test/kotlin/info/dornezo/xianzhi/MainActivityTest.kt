/*
 * Drives MainActivity under Robolectric through the Compose test rule and checks navigation by
 * reading AppNavigator's back stack. The tests cover the bottom bar, the start tab, system back,
 * the settings rows, the home cards and button, the notification permission request, and the tabs
 * reloading rows written behind their backs. Each test taps nodes found by text, content
 * description or semantics flags, waits for the stack or the node tree to settle, and compares
 * routes by equality. The rule chain resets the tab preferences before the activity starts, so
 * every test begins with all tabs on and HomeRoute as the only entry.
 */
package info.dornezo.xianzhi

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation3.runtime.NavKey
import app.data.repository.ChecklistRepository
import app.data.repository.HabitRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.AboutRoute
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute
import info.dornezo.xianzhi.ui.navigation.ChecklistsRoute
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute
import info.dornezo.xianzhi.ui.navigation.EditPureTodoRoute
import info.dornezo.xianzhi.ui.navigation.HabitDetailRoute
import info.dornezo.xianzhi.ui.navigation.HabitsRoute
import info.dornezo.xianzhi.ui.navigation.HomeRoute
import info.dornezo.xianzhi.ui.navigation.InboxRoute
import info.dornezo.xianzhi.ui.navigation.ProfileRoute
import info.dornezo.xianzhi.ui.navigation.PureTodosRoute
import info.dornezo.xianzhi.ui.navigation.SettingsRoute
import info.dornezo.xianzhi.ui.navigation.StatisticsRoute
import info.dornezo.xianzhi.ui.navigation.SyncDetailRoute
import info.dornezo.xianzhi.ui.navigation.TagsRoute
import info.dornezo.xianzhi.ui.screen.StatisticsType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs' ways in, from the app's start as a user meets them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This rule has no annotation of its own; the chain below wraps it, so it runs inside the
     * preference reset.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // The preferences store outlives a test in this process: every tab is active when the app starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // As the outer rule, before() runs ahead of the activity launch, so the start tab is
        // worked out with every tab active.
        override fun before() = AppPreferences.ALL_TABS.forEach { AppPreferences(XianZhiApp.instance).setTabActive(it, true) }
    }).around(rule)

    /**
     * Takes a copy of the stack, so a value taken earlier can be compared with a later one. The !!
     * fails if the navigator has no back stack yet.
     */
    private val stack get() = AppNavigator.backStack!!.toList()

    /**
     * Polls for up to 10 seconds, waiting for Compose to go idle each round, because some changes
     * take several idle rounds to land. On timeout the error message includes the current stack.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in time: $stack" }
            Thread.sleep(5)
        }
    }

    /**
     * Finds the bottom-bar item. The !isToggleable filter excludes the settings switches that
     * carry the same label, such as "首页".
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction() and !isToggleable()).performClick()

    /**
     * Sends back through the activity's dispatcher on the UI thread, as a hardware back press
     * would, so the app's own back handling runs.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Runs the tap, checks the route it pushed, then system back returns to where it was. */
    private fun opens(key: NavKey, tap: () -> Unit) {
        val before = stack
        tap()
        waitFor { stack.size == before.size + 1 }
        assertEquals(key, stack.last())
        back()
        waitFor { stack == before }
    }

    @Test
    fun bottomBarSwitchesTabsAndTheStartTabFollowsTheActiveTabs() {
        // A fresh start with all tabs active opens Home as the single root.
        assertEquals(listOf<NavKey>(HomeRoute), stack)
        // Home turned off (elsewhere) under an open page: the page stays, over the next tab.
        val rate = StatisticsRoute(StatisticsType.COMPLETION_RATE)
        // The home card pushes the completion-rate page on top of HomeRoute.
        rule.onNodeWithText("完成率").performClick()
        AppPreferences(XianZhiApp.instance).setTabActive("home", false)
        // Turning Home off swaps the root for PureTodosRoute, the first remaining tab, and keeps
        // the open page on top.
        waitFor { stack == listOf(PureTodosRoute, rate) }
        AppPreferences(XianZhiApp.instance).setTabActive("home", true)
        back()
        tab("待办")
        // Tapping a tab sets the stack to that tab's single root rather than pushing onto it.
        assertEquals(listOf<NavKey>(PureTodosRoute), stack)
        tab("设置")
        assertEquals(listOf<NavKey>(SettingsRoute), stack)
        // Settings stays open while its tab switches are flipped; the bar follows them.
        fun barItems() = rule.onAllNodes(isSelectable() and hasClickAction())
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        // The switches are turned off one after another, and performScrollTo brings each one into
        // view first. After each switch the bar loses that label while Settings stays the only
        // entry.
        listOf("习惯", "首页").forEach { label ->
            rule.onNode(isToggleable() and hasText(label)).performScrollTo().performClick()
            waitFor { label !in barItems() }
            assertEquals(listOf<NavKey>(SettingsRoute), stack)
        }
        // The remaining items keep their bar order.
        assertEquals(listOf("待办", "清单", "设置"), barItems())
        // After recreation the start tab is the first active one, which is now 待办.
        rule.activityRule.scenario.recreate()
        waitFor { stack == listOf<NavKey>(PureTodosRoute) }
        // Back from a root leaves the app.
        back()
        // Back on a single root finishes the activity instead of popping.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun theStartAsksForTheNotificationPermission() {
        // Robolectric's shadow records the last permission request the activity made while
        // starting.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun settingsRowsOpenTheirScreens() {
        tab("设置")
        // Each row must push its route and return to Settings on back.
        mapOf("标签" to TagsRoute, "账号" to ProfileRoute, "同步" to SyncDetailRoute, "关于" to AboutRoute)
            .forEach { (row, key) -> opens(key) { rule.onNodeWithText(row).performClick() } }
        // None of the back presses from pushed pages closed the app.
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun homeCardsHeaderRowsAndFabOpenTheirRoutes() {
        listOf("周报", "搬家", "体检").forEach { ChecklistRepository().createChecklist(it, null) }
        Thread.sleep(5) // the newest by its own millisecond, so first in Home's preview of three
        val trip = ChecklistRepository().createChecklist("出差", null)
        TodoRepository().createTodo("护照", null, trip.id)
        // Recreating the activity makes Home load the checklists written above.
        rule.activityRule.scenario.recreate()
        waitFor { rule.onAllNodesWithText("出差").fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the lazy list until the node is composed, since rows off screen do not exist in
        // the tree.
        fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        opens(StatisticsRoute(StatisticsType.COMPLETION_RATE)) { rule.onNodeWithText("完成率").performClick() }
        opens(StatisticsRoute(StatisticsType.TODAY_COMPLETED)) { rule.onNodeWithText("今日完成").performClick() }
        opens(InboxRoute) { scrollTo("收集箱"); rule.onNodeWithText("收集箱").performClick() }
        opens(ChecklistDetailRoute(trip.id)) { scrollTo("出差"); rule.onNodeWithText("出差").performClick() }
        // The count covers all four checklists created above.
        opens(ChecklistsRoute) { scrollTo("查看全部清单 (4)"); rule.onNodeWithText("查看全部清单 (4)").performClick() }
        // The floating button pushes the edit route with id -1 and false.
        opens(EditChecklistRoute(-1, false)) { rule.onNodeWithContentDescription("新建清单").performClick() }
    }

    @Test
    fun todoAndHabitTabsShowWhatASyncWroteWhileTheyWereAway() {
        // Waits until at least one node shows the text.
        fun shows(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val todos = TodoRepository()
        val habits = HabitRepository()
        val oldTodo = todos.createTodo("旧待办", null, null, 0)
        val oldHabit = habits.createHabit("旧习惯", null, Habit.TYPE_SINGLE, Habit.FREQ_DAILY, null, null, Habit.TIME_ALL_DAY, null)
        tab("待办"); shows("旧待办")
        tab("习惯"); shows("旧习惯")
        tab("首页")
        // What a pull from the server writes: rows replaced underneath the tabs' view models.
        todos.deleteTodo(oldTodo.id); todos.createTodo("新待办", null, null, 0)
        habits.deleteHabit(oldHabit.id); habits.createHabit("新习惯", null, Habit.TYPE_SINGLE, Habit.FREQ_DAILY, null, null, Habit.TIME_ALL_DAY, null)
        tab("待办"); shows("新待办")
        // The old row has gone rather than sitting beside the new one, so the tab reloaded instead
        // of appending.
        rule.onNodeWithText("旧待办").assertDoesNotExist()
        tab("习惯"); shows("新习惯")
        rule.onNodeWithText("旧习惯").assertDoesNotExist()
    }

    @Test
    fun habitDetailButtonAndTodoRowOpenTheirRoutes() {
        val habit = HabitRepository().createHabit("跑步", null, Habit.TYPE_SINGLE, Habit.FREQ_DAILY, null, null, Habit.TIME_ALL_DAY, null)
        val todo = TodoRepository().createTodo("写周报", null, null, 0)
        tab("习惯")
        assertEquals(listOf<NavKey>(HabitsRoute), stack)
        // Waits for the habit row's 详情 button to appear before tapping it.
        waitFor { rule.onAllNodesWithContentDescription("详情").fetchSemanticsNodes().isNotEmpty() }
        opens(HabitDetailRoute(habit.id)) { rule.onNodeWithContentDescription("详情").performClick() }
        tab("待办")
        waitFor { rule.onAllNodesWithText("写周报").fetchSemanticsNodes().isNotEmpty() }
        opens(EditPureTodoRoute(todo.id)) { rule.onNodeWithText("写周报").performClick() }
    }
}
