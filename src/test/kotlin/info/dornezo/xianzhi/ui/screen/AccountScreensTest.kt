package info.dornezo.xianzhi.ui.screen

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation3.runtime.NavKey
import androidx.test.core.app.ApplicationProvider
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.repository.AuthRepository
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

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val compose = newComposeRule()
    private val server = ServerRule()
    @get:Rule val rules = composeRules(compose).around(server)
    private val auth = AuthRepository(ApplicationProvider.getApplicationContext<Context>())

    private fun accountHost(start: NavKey = ProfileRoute) = compose.host(start) {
        when (it) {
            LoginRoute -> LoginScreen()
            RegisterRoute -> RegisterScreen()
            else -> ProfileScreen()
        }
    }

    private fun localTitles() = LitePal.findAll(Todo::class.java).map { it.title }.toSet()

    @Test
    fun registerWithASentCodeThenSignInByPasswordAndByCode() {
        val stack = accountHost()
        compose.button("登录").performClick()
        compose.button("没有账号？去注册").performClick()
        assertEquals(RegisterRoute, stack.last())
        compose.button("注册").performClick()
        compose.waitForText("请填写完整信息")
        compose.field("邮箱").performTextInput(EMAIL)
        compose.field("昵称").performTextInput(NAME)
        compose.field("密码").performTextInput(PASSWORD)
        compose.button("发送验证码").performClick()
        compose.waitUntil(10_000) { server.api.lastCode(EMAIL) != null }
        compose.field("验证码").performTextInput(server.api.lastCode(EMAIL).toString())
        compose.button("注册").performClick()
        compose.waitUntil(10_000) { stack.last() == LoginRoute }

        compose.onNodeWithText("密码登录").performClick()
        compose.button("登录").performClick()
        compose.waitForText("请填写账号和密码")
        compose.field("账号").performTextInput(EMAIL)
        compose.field("密码").performTextInput("wrong")
        compose.button("登录").performClick()
        compose.waitForText("密码错误")
        compose.field("密码").performTextReplacement(PASSWORD)
        compose.button("登录").performClick()
        compose.button("合并").performClick()
        compose.waitUntil(10_000) { stack.last() == ProfileRoute }
        compose.waitForText(NAME)
        compose.onNodeWithText(EMAIL).assertExists()

        stack.add(LoginRoute)
        compose.button("登录").performClick()
        compose.waitForText("请填写邮箱和验证码")
        val registerCode = server.api.lastCode(EMAIL)
        compose.field("邮箱").performTextInput(EMAIL)
        compose.button("发送验证码").performClick()
        compose.waitUntil(10_000) { server.api.lastCode(EMAIL) != registerCode }
        compose.field("验证码").performTextInput(server.api.lastCode(EMAIL).toString())
        compose.button("登录").performClick()
        compose.button("以云端为准").performClick()
        compose.waitUntil(10_000) { stack.last() == ProfileRoute }
    }

    @Test
    fun eachReconcileChoiceRunsItsStrategy() {
        server.signUp(auth)
        server.createCloudTodo(auth, "云端")
        val stack = accountHost(LoginRoute)
        fun signInAndChoose(choice: String) {
            runBlocking { auth.logout(deleteLocalData = true) }
            // Saved without a queue entry: only LOCAL_WINS uploads it, only SERVER_WINS drops it.
            Todo().apply { title = "本地" }.save()
            if (stack.last() != LoginRoute) stack.add(LoginRoute)
            compose.onNodeWithText("密码登录").performClick()
            compose.field("账号").performTextReplacement(EMAIL)
            compose.field("密码").performTextReplacement(PASSWORD)
            compose.button("登录").performClick()
            compose.button(choice).performClick()
            compose.waitUntil(10_000) { stack.last() == ProfileRoute && "云端" in localTitles() }
        }
        fun local() = LitePal.where("title = ?", "本地").find(Todo::class.java).singleOrNull()

        signInAndChoose("合并")
        assertNull(local()!!.serverId)
        signInAndChoose("以云端为准")
        assertEquals(setOf("云端"), localTitles())
        signInAndChoose("以本地为准")
        compose.waitUntil(10_000) { local()?.serverId != null }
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

        compose.button("退出登录").performClick()
        compose.button("保留本地数据").performClick()
        compose.waitForText("未登录")
        compose.onNodeWithText("已退出登录").assertExists()
        assertEquals(setOf("草稿"), localTitles())

        runBlocking { auth.loginByAccount(EMAIL, PASSWORD) }
        compose.button("退出登录").performClick()
        compose.button("删除本地数据").performClick()
        compose.waitForText("未登录")
        assertEquals(emptySet<String>(), localTitles())

        runBlocking { auth.loginByAccount(EMAIL, PASSWORD) }
        compose.button("注销账号").performClick()
        compose.button("注销").performClick()
        compose.waitForText("未登录")
        assertEquals("用户不存在", runBlocking { auth.loginByAccount(EMAIL, PASSWORD) }.message)
    }
}
