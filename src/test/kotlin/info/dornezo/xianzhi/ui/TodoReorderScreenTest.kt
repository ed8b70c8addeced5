package info.dornezo.xianzhi.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.data.repository.ChecklistRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute
import info.dornezo.xianzhi.ui.navigation.TodoReorderRoute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoReorderScreenTest : ScreenTest() {
    @Test
    fun dragsTodoDownAndSavesTheOrder() {
        val todos = TodoRepository()
        val checklist = ChecklistRepository().createChecklist("搬家", null)
        listOf("第一项", "第二项", "第三项").forEach { todos.createTodo(it, null, checklist.id) }
        // The detail route sits under the reorder route, so saving has a screen to pop back to, as
        // the last assertion checks.
        start(Root, ChecklistDetailRoute(checklist.id), TodoReorderRoute(checklist.id))
        waitForText("第一项")

        compose.onNodeWithText("第一项").performTouchInput {
            down(center)
            // Holding past the long-press timeout starts the drag; a move sooner would be taken as
            // a scroll.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Twenty steps of 15 px move the row 300 px down, which the expected order shows is
            // past both other rows.
            repeat(20) {
                moveBy(Offset(0f, 15f))
                advanceEventTime(16)
            }
            up()
        }
        waitForText("调整顺序 (有未保存的更改)")
        compose.onNodeWithContentDescription("保存并完成").performClick()
        // The saved order is read back from the repository, not from the screen, so this checks
        // what was stored.
        waitFor { todos.getTodosByChecklist(checklist.id).map { it.title } == listOf("第二项", "第三项", "第一项") }
        assertEquals(ChecklistDetailRoute(checklist.id), backStack.last())
    }
}
