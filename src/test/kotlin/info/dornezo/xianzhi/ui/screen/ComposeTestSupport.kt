/*
 * Shared helpers for the Robolectric Compose screen tests. A test builds its rule with
 * newComposeRule, wraps it in composeRules so the activity is registered before launch, and then
 * shows UI with host or setContent. tap, field, await and waitForText find nodes and step the main
 * looper until a condition holds. ServerRule starts ApiServer on a free port, points ApiClient at
 * it, and signs out, deleting local data, before and after each test, so no session or sync leaks
 * between tests.
 */
package info.dornezo.xianzhi.ui.screen

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.navigation3.runtime.NavKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.data.network.ApiClient
import info.dornezo.xianzhi.data.network.TodoApi
import info.dornezo.xianzhi.data.network.TodoRequest
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * The test rule type that createAndroidComposeRule returns for ComponentActivity.
 */
typealias ComposeRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** A compose rule on ComponentActivity, registered with Robolectric first (no manifest here declares that activity). */
fun composeRules(compose: ComposeRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Runs as the outermost rule, so the activity is known to the package manager before the
        // compose rule launches it.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
    }
}).around(compose)

fun newComposeRule(): ComposeRule = createAndroidComposeRule<ComponentActivity>()

/** Shows the screen of the back stack's top key, the way the app's host does; returns the stack. */
fun ComposeRule.host(start: NavKey, screen: @Composable (NavKey) -> Unit): SnapshotStateList<NavKey> {
    // A snapshot state list, so pushing or popping keys recomposes the content; AppNavigator gets
    // the same list to change.
    val stack = mutableStateListOf(start)
    AppNavigator.attach(stack)
    // Reads the top key inside the composition, so it follows every stack change; an empty stack
    // would make last() throw.
    setContent { screen(stack.last()) }
    return stack
}

/** Waits for the button (in a dialog too) to appear enabled, then clicks it. */
fun ComposeRule.tap(text: String) {
    // The matcher also requires the node to be enabled, so taps wait out buttons disabled while
    // loading.
    val button = hasText(text) and hasClickAction() and isEnabled()
    await { onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
    // onNode expects exactly one match, so two enabled buttons with the same text fail here.
    onNode(button).performClick()
}

/**
 * Needs the set-text action, so a label shown outside a text field is not matched.
 */
fun ComposeRule.field(label: String) = onNode(hasText(label) and hasSetTextAction())

/** Runs the main looper (viewModelScope) and the composition until [done] holds. */
fun ComposeRule.await(done: () -> Boolean) {
    // The 10-second deadline is wall-clock time, not looper time.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Running the main looper executes posted work such as viewModelScope coroutines;
        // waitForIdle then lets the composition settle.
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (done()) return
        // The deadline is checked after the condition, so a condition that holds on the last pass
        // still passes; otherwise an IllegalStateException with "timed out" is thrown.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep gives background threads, such as network calls, time to finish between
        // passes.
        Thread.sleep(10)
    }
}

fun ComposeRule.waitForText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

const val EMAIL = "ming@example.com"
const val NAME = "小明"
const val PASSWORD = "pw123456"

/** The API stand-in, in-process, with the app's base URL pointed at it; signed out around each test. */
class ServerRule : ExternalResource() {
    lateinit var api: ApiServer

    override fun before() {
        // Port 0 lets the server take a free port, which api.port reports for the base URL.
        api = ApiServer(0).start()
        ApiClient.baseUrl = "http://localhost:${api.port}"
        // Signs out and clears local data so a session left by an earlier test cannot carry over.
        runBlocking { AuthRepository(ApplicationProvider.getApplicationContext()).logout(deleteLocalData = true) }
    }

    /** Stops the poller, signs out and lets any sync still running end, so none reaches into the next test. */
    override fun after() {
        SyncPoller.stopPolling()
        runBlocking {
            AuthRepository(ApplicationProvider.getApplicationContext()).logout(deleteLocalData = true)
            // Suspends until the sync-running flow reports false.
            SyncManager.syncingFlow().first { !it }
        }
        api.stop()
    }

    /** Registers [EMAIL] and signs in through the repository; returns the token. */
    fun signUp(auth: AuthRepository): String = runBlocking {
        auth.sendCode(EMAIL)
        // The !! throws if the server has recorded no code for the address.
        auth.register(EMAIL, NAME, PASSWORD, api.lastCode(EMAIL)!!)
        auth.getToken()
    }

    fun createCloudTodo(auth: AuthRepository, title: String) = runBlocking {
        val now = System.currentTimeMillis()
        // Both timestamps take the same current time.
        TodoApi.createTodo(auth.getToken(), TodoRequest(title, createdAt = now, updatedAt = now, todoType = TodoType.PURE_TODO.value))
    }

    fun cloudTodo(auth: AuthRepository, title: String) =
        runBlocking { TodoApi.getPureTodos(auth.getToken()).data.orEmpty().find { it.title == title } }
}
