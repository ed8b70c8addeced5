package info.dornezo.xianzhi.ui.screen

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import info.dornezo.xianzhi.data.model.SyncQueue
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller
import info.dornezo.xianzhi.ui.navigation.SettingsRoute
import info.dornezo.xianzhi.ui.navigation.SyncDetailRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SyncDetailScreenTest {
    private val compose = newComposeRule()
    private val server = ServerRule()
    /**
     * The server rule is chained inside the compose rules, so both are set up and torn down
     * together around each test.
     */
    @get:Rule val rules = composeRules(compose).around(server)
    private val auth = AuthRepository(ApplicationProvider.getApplicationContext<Context>())

    private fun todo(title: String) = LitePal.where("title = ?", title).find(Todo::class.java).singleOrNull()

    @Test
    fun cloudOverwritesLocalAndLocalOverwritesCloudThenBackLeaves() {
        server.signUp(auth)
        server.createCloudTodo(auth, "云端")
        Todo().apply { title = "本地" }.save()
        // Only the SyncDetailRoute entry renders anything. Adding it on top of SettingsRoute gives
        // the back press a route to return to.
        val stack = compose.host(SettingsRoute) { if (it == SyncDetailRoute) SyncDetailScreen() }
        stack.add(SyncDetailRoute)

        compose.tap("云端覆盖本地")
        compose.tap("确定")
        compose.await { !SyncManager.syncingFlow().value && LitePal.findAll(Todo::class.java).map { it.title } == listOf("云端") }

        Todo().apply { title = "本地2"; todoType = TodoType.PURE_TODO.value }.save()
        compose.tap("本地覆盖云端")
        compose.tap("确定")
        compose.await { todo("本地2")?.serverId != null }
        assertNotNull(server.cloudTodo(auth, "本地2"))

        compose.activity.onBackPressedDispatcher.onBackPressed()
        // The back press removes the detail route and leaves only settings.
        assertEquals(listOf(SettingsRoute), stack.toList())
    }

    @Test
    fun failedItemsAreListedClearedAndRetried() {
        val token = server.signUp(auth)
        val todo = Todo().apply { title = "甲"; todoType = TodoType.PURE_TODO.value }.also { it.save() }
        fun fail() = SyncQueue().apply {
            resourceType = "todo"; action = "CREATE"; localRefId = todo.id; status = SyncManager.STATUS_FAILED; errorMsg = "服务器错误"
        }.save()
        fail()
        compose.setContent { SyncDetailScreen() }
        // The row label joins the action and the resource type. The retry count starts at 0.
        compose.waitForText("创建 · 待办")
        compose.onNodeWithText("服务器错误").assertExists()
        compose.onNodeWithText("已重试 0 次").assertExists()
        compose.tap("清除")
        compose.waitForText("暂无失败的同步项")

        // A sync that ends reloads the list.
        fail()
        // A sync run with the signed-up token must end before the row saved after clearing shows
        // up.
        SyncPoller.syncAndNotify(token)
        compose.waitForText("创建 · 待办")
        compose.tap("重试")
        compose.waitForText("暂无失败的同步项")
        compose.await { todo("甲")?.serverId != null }
    }
}
