package info.dornezo.xianzhi.ui.screen

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.navigation3.runtime.NavKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

typealias ComposeRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** A compose rule on ComponentActivity, registered with Robolectric first (ANDROID-BUILD.md pitfall 19). */
fun composeRules(compose: ComposeRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
    }
}).around(compose)

fun newComposeRule(): ComposeRule = createAndroidComposeRule<ComponentActivity>()

/** Shows the screen of the back stack's top key, the way the app's host does; returns the stack. */
fun ComposeRule.host(start: NavKey, screen: @Composable (NavKey) -> Unit): SnapshotStateList<NavKey> {
    val stack = mutableStateListOf(start)
    AppNavigator.attach(stack)
    setContent { screen(stack.last()) }
    return stack
}
