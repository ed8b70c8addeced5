/*
 * Base class for the Compose screen tests: start pushes keys onto backStack, attaches AppNavigator
 * to the same list and renders the screen for the last key, so a navigation call shows up both as
 * a changed backStack and as a new screen. key(backStack.size) makes Compose discard the old
 * screen's state whenever the stack grows or shrinks. Screens get their real view models, which vm
 * reads back from the activity, and waitFor polls in real time until work on other threads has
 * landed.
 */
package info.dornezo.xianzhi.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation3.runtime.NavKey
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute
import info.dornezo.xianzhi.ui.navigation.ChecklistsRoute
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute
import info.dornezo.xianzhi.ui.navigation.HomeRoute
import info.dornezo.xianzhi.ui.navigation.InboxRoute
import info.dornezo.xianzhi.ui.navigation.TagsRoute
import info.dornezo.xianzhi.ui.navigation.TodoReorderRoute
import info.dornezo.xianzhi.ui.screen.ChecklistDetailScreen
import info.dornezo.xianzhi.ui.screen.ChecklistsScreen
import info.dornezo.xianzhi.ui.screen.EditChecklistScreen
import info.dornezo.xianzhi.ui.screen.HomeScreen
import info.dornezo.xianzhi.ui.screen.InboxScreen
import info.dornezo.xianzhi.ui.screen.TagsScreen
import info.dornezo.xianzhi.ui.screen.TodoReorderScreen
import info.dornezo.xianzhi.ui.screen.composeRules
import info.dornezo.xianzhi.ui.screen.newComposeRule
import org.junit.Rule
import org.junit.rules.RuleChain

/** A bottom entry that is no screen of these tests. */
data object Root : NavKey

/**
 * Renders the top of an attached back stack with these screens and their real view models (the
 * activity's, as the screens take them), so a test sees where each action navigates.
 */
abstract class ScreenTest {
    /**
     * One rule serves setContent, the node queries and the activity that vm reads from;
     * composeRules wraps it in the chain JUnit applies.
     */
    val compose = newComposeRule()

    @get:Rule
    val rules: RuleChain = composeRules(compose)

    /**
     * A snapshot state list, so pushes and pops, from the navigator or from a test, recompose the
     * content.
     */
    val backStack = mutableStateListOf<NavKey>()

    fun start(vararg keys: NavKey) {
        // Keys are added before attach, so the navigator starts from the initial stack.
        backStack.addAll(keys)
        AppNavigator.attach(backStack)
        compose.setContent { key(backStack.size) { Screen(backStack.last()) } }
    }

    @Composable
    private fun Screen(top: NavKey) = when (top) {
        HomeRoute -> HomeScreen({})
        ChecklistsRoute -> ChecklistsScreen({})
        TagsRoute -> TagsScreen()
        InboxRoute -> InboxScreen()
        is ChecklistDetailRoute -> ChecklistDetailScreen(top.uuid, top.ownerUserId)
        is EditChecklistRoute -> EditChecklistScreen(top.uuid.takeIf { it != -1L }, top.mode)
        is TodoReorderRoute -> TodoReorderScreen(top.checklistUid)
        else -> Text(top.toString())
    }

    /**
     * Uses the activity as the owner, as the screens do, so the test gets the same instance the
     * screen uses.
     */
    inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(compose.activity)[T::class.java]

    /** Waits in real time, since the view models' work runs on IO threads beside the paused main looper. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // waitForIdle lets the main thread handle what background work posted before each
            // check of the condition.
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            // Polls every 5 ms for up to 10 seconds, then fails the test.
            Thread.sleep(5)
        }
    }

    fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitForLabel(label: String) =
        waitFor { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
}
