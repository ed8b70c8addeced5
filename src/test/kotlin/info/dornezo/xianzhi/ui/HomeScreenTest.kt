package info.dornezo.xianzhi.ui

import androidx.compose.ui.test.hasText
import app.data.repository.ChecklistRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.ui.navigation.HomeRoute
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : ScreenTest() {
    @Test
    fun showsStats() {
        val checklists = ChecklistRepository()
        val todos = TodoRepository()
        val trip = checklists.createChecklist("出差", null)
        todos.setTodoCompleted(todos.createTodo("护照", null, trip.id).id, true)
        todos.createTodo("充电器", null, trip.id)
        start(HomeRoute)
        waitForText("50%")
        // The 今日完成 count is written after the rate's counts, so it may land a frame later.
        waitFor { compose.onAllNodes(hasText("今日完成") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("今日完成") and hasText("1")).assertExists()
    }
}
