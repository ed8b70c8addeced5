package info.dornezo.xianzhi.ui.screen

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import info.dornezo.xianzhi.data.model.SyncQueue
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.ui.navigation.LoginRoute
import info.dornezo.xianzhi.ui.navigation.ProfileRoute
import info.dornezo.xianzhi.ui.navigation.RegisterRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config

/**
 * The 1000dp-tall screen lets the forms' fields and buttons be composed on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AccountScreensTest {
    private val compose = newComposeRule()
    private val server = ServerRule()
    /**
     * The server rule is the innermost link of the chain, so it starts after the activity rule and
     * stops before it.
     */
    @get:Rule val rules = composeRules(compose).around(server)
    private val auth = AuthRepository(ApplicationProvider.getApplicationContext<Context>())

    /**
     * The stack starts at the profile route, and the lambda maps each key to its screen.
     */
    private fun accountHost() = compose.host(ProfileRoute) {
        when (it) {
            LoginRoute -> LoginScreen()
            RegisterRoute -> RegisterScreen()
            else -> ProfileScreen()
        }
    }

    private fun localTitles() = LitePal.findAll(Todo::class.java).map { it.title }.toSet()

    @Test
    fun registerWithASentCodeThenSignInByPasswordAndByCode() {
        // A write waiting in the queue from before the account: only a running poller sends it.
        val draft = Todo().apply { title = "草稿"; todoType = TodoType.PURE_TODO.value }.also { it.save() }
        // The queue entry points at the draft by its local id; the await after registering shows
        // the draft reaching the cloud.
        SyncQueue().apply { resourceType = "todo"; action = "CREATE"; localRefId = draft.id }.save()
        val stack = accountHost()
        compose.tap("登录")
        compose.tap("没有账号？去注册")
        assertEquals(RegisterRoute, stack.last())
        // Submitting the empty form shows the fill-in message before any request is made.
        compose.tap("注册")
        compose.waitForText("请填写完整信息")
        compose.field("邮箱").performTextInput(EMAIL)
        compose.field("昵称").performTextInput(NAME)
        compose.field("密码").performTextInput(PASSWORD)
        compose.tap("发送验证码")
        // Waits until the server has recorded a code for the address, so the code read below
        // exists.
        compose.await { server.api.lastCode(EMAIL) != null }
        // A wrong code is refused and the register route stays on top.
        compose.field("验证码").performTextInput("1")
        compose.tap("注册")
        compose.waitForText("验证码错误")
        assertEquals(RegisterRoute, stack.last())
        // The code that was actually sent replaces the wrong one in the field.
        compose.field("验证码").performTextReplacement(server.api.lastCode(EMAIL).toString())
        compose.tap("注册")
        compose.await { stack.last() == ProfileRoute }
        compose.waitForText(NAME)
        compose.onNodeWithText(EMAIL).assertExists()
        compose.await { server.cloudTodo(auth, "草稿") != null }

        // Login is opened by pushing its key straight onto the stack, and password mode is chosen
        // before submitting.
        stack.add(LoginRoute)
        compose.onNodeWithText("密码登录").performClick()
        compose.tap("登录")
        compose.waitForText("请填写账号和密码")
        compose.field("账号").performTextInput(EMAIL)
        compose.field("密码").performTextInput("wrong")
        compose.tap("登录")
        compose.waitForText("密码错误")
        compose.field("密码").performTextReplacement(PASSWORD)
        compose.tap("登录")
        // After a password login a reconcile dialog appears, and "合并" is picked here.
        compose.tap("合并")
        compose.await { stack.last() == ProfileRoute }
        compose.waitForText(NAME)
        compose.onNodeWithText(EMAIL).assertExists()

        // No mode is picked, so the empty-form message names the email and code fields.
        stack.add(LoginRoute)
        compose.tap("登录")
        compose.waitForText("请填写邮箱和验证码")
        // Remembers the registration code so the wait below can tell when a new one has been sent.
        val registerCode = server.api.lastCode(EMAIL)
        compose.field("邮箱").performTextInput(EMAIL)
        // The code sent for registering still counts down: the button comes back after 60 seconds.
        compose.onNode(hasText("秒", substring = true) and hasClickAction()).assertIsNotEnabled()
        // Advances the Robolectric main looper clock by 60 seconds, so the countdown ends and the
        // send button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        compose.tap("发送验证码")
        compose.await { server.api.lastCode(EMAIL) != registerCode }
        compose.field("验证码").performTextInput(server.api.lastCode(EMAIL).toString())
        compose.tap("登录")
        // This login picks the cloud-wins choice in the reconcile dialog.
        compose.tap("以云端为准")
        compose.await { stack.last() == ProfileRoute }
    }

    @Test
    fun eachReconcileChoiceRunsItsStrategy() {
        server.signUp(auth)
        server.createCloudTodo(auth, "云端")
        val stack = accountHost()
        fun signInAndChoose(choice: String) {
            runBlocking { auth.logout(deleteLocalData = true) }
            // Saved without a queue entry: only LOCAL_WINS uploads it, only SERVER_WINS drops it.
            Todo().apply { title = "本地"; todoType = TodoType.PURE_TODO.value }.save()
            stack.add(LoginRoute)
            compose.onNodeWithText("密码登录").performClick()
            compose.field("账号").performTextReplacement(EMAIL)
            compose.field("密码").performTextReplacement(PASSWORD)
            compose.tap("登录")
            compose.tap(choice)
            compose.await { stack.last() == ProfileRoute && !SyncManager.syncingFlow().value && "云端" in localTitles() }
        }
        fun local() = LitePal.where("title = ?", "本地").find(Todo::class.java).singleOrNull()

        signInAndChoose("合并")
        assertNull(local()!!.serverId)
        signInAndChoose("以云端为准")
        assertEquals(setOf("云端"), localTitles())
        signInAndChoose("以本地为准")
        compose.await { local()?.serverId != null }
        assertNotNull(server.cloudTodo(auth, "本地"))
    }

    @Test
    fun profileShowsTheUserAndLogsOutOrDeletesTheAccount() {
        server.signUp(auth)
        Todo().apply { title = "草稿" }.save()
        Todo().apply { title = "已同步"; serverId = 99L }.save()
        accountHost()
        compose.waitForText(NAME)
        compose.onNodeWithText(EMAIL).assertExists()

        compose.tap("退出登录")
        compose.tap("保留本地数据")
        compose.waitForText("未登录")
        compose.onNodeWithText("已退出登录").assertExists()
        assertEquals(setOf("草稿"), localTitles())

        // Signs back in through the repository, and the profile shows the user again.
        runBlocking { auth.loginByAccount(EMAIL, PASSWORD) }
        compose.tap("退出登录")
        compose.tap("删除本地数据")
        compose.waitForText("未登录")
        assertEquals(emptySet<String>(), localTitles())

        runBlocking { auth.loginByAccount(EMAIL, PASSWORD) }
        compose.tap("注销账号")
        compose.tap("注销")
        compose.waitForText("未登录")
        // After the account is deleted, logging in again fails with the user-not-found message.
        assertEquals("用户不存在", runBlocking { auth.loginByAccount(EMAIL, PASSWORD) }.message)
    }
}
