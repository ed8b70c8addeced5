package info.dornezo.xianzhi.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation3.runtime.NavKey
import app.data.repository.ChecklistRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute
import info.dornezo.xianzhi.ui.navigation.ChecklistsRoute
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute
import info.dornezo.xianzhi.ui.navigation.HomeRoute
import info.dornezo.xianzhi.ui.navigation.InboxRoute
import info.dornezo.xianzhi.ui.navigation.StatisticsRoute
import info.dornezo.xianzhi.ui.screen.StatisticsType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : ScreenTest() {
    private fun opens(node: () -> Unit, key: NavKey) {
        waitFor { backStack.size == 1 }
        node()
        assertEquals(key, backStack.last())
        compose.runOnIdle { backStack.removeAt(1) }
    }

    private fun tap(text: String) {
        waitForText("50%")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun showsStatsAndOpensEachRoute() {
        val checklists = ChecklistRepository()
        val todos = TodoRepository()
        listOf("周报", "搬家", "体检").forEach { checklists.createChecklist(it, null) }
        // The latest changed checklist comes first among the three previewed.
        val trip = checklists.createChecklist("出差", null)
        todos.setTodoCompleted(todos.createTodo("护照", null, trip.id).id, true)
        todos.createTodo("充电器", null, trip.id)
        start(HomeRoute)
        waitForText("50%")
        compose.onNode(hasText("今日完成") and hasText("1")).assertExists()

        opens({ compose.onNodeWithText("完成率").performClick() }, StatisticsRoute(StatisticsType.COMPLETION_RATE))
        opens({ compose.onNodeWithText("今日完成").performClick() }, StatisticsRoute(StatisticsType.TODAY_COMPLETED))
        opens({ tap("收集箱") }, InboxRoute)
        opens({ tap(trip.name) }, ChecklistDetailRoute(trip.id))
        opens({ tap("查看全部清单 (4)") }, ChecklistsRoute)
        opens({ compose.onNodeWithContentDescription("新建清单").performClick() }, EditChecklistRoute(-1, false))
    }
}
