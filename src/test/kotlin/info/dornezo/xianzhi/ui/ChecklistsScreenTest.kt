/*
 * Tests the checklists list screen in one run: it seeds a tagged checklist, a completed one and a
 * template, then filters by tag, clears the filter, deletes completed checklists, and opens the
 * editor from the template tab and from a row. Each step is checked on screen, in the repository
 * or on the back stack.
 */
package info.dornezo.xianzhi.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.data.repository.ChecklistRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.ui.navigation.ChecklistsRoute
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChecklistsScreenTest : ScreenTest() {
    private val checklists = ChecklistRepository()

    /**
     * True once no node shows the text, so the row has left the tree.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun filtersByTagDeletesCompletedAndOpensTheEditor() {
        val report = checklists.createChecklist("周报", null)
        checklists.addTagToChecklist(report.id, TagRepository().createTag("工作").id)
        val moving = checklists.createChecklist("搬家", null)
        TodoRepository().let { it.setTodoCompleted(it.createTodo("打包", null, moving.id).id, true) }
        checklists.updateProgress(moving.id)
        checklists.createChecklist("模板一", null, isTemplate = true)

        start(ChecklistsRoute)
        waitForText("搬家")
        waitForText("工作")
        compose.onNodeWithText("工作").performClick()
        // Filtering by 工作 hides 搬家, which has no tag.
        waitFor { gone("搬家") }
        compose.onNodeWithText("已筛选: 工作").assertExists()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("清除筛选").performClick()
        waitForText("搬家")

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("删除已完成清单").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor { checklists.getChecklist(moving.id) == null && gone("搬家") }
        assertEquals(listOf("周报"), checklists.getChecklists().map { it.name })

        compose.onNodeWithText("模板").performClick()
        waitForText("模板一")
        compose.onNodeWithContentDescription("新建模板").performClick()
        // -1 with true stands for a new template; ScreenTest maps this -1 to a null id.
        assertEquals(EditChecklistRoute(-1, true), backStack.last())
        // Index 1 is the editor route just pushed over ChecklistsRoute, so removing it returns to
        // the list.
        compose.runOnIdle { backStack.removeAt(1) }
        waitForText("周报")
        compose.onNodeWithText("周报").performClick()
        assertEquals(EditChecklistRoute(report.id, false), backStack.last())
    }
}
