package info.dornezo.xianzhi.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.data.repository.ChecklistRepository
import app.data.repository.InboxRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute
import info.dornezo.xianzhi.ui.navigation.TodoReorderRoute
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChecklistDetailScreenTest : ScreenTest() {
    private val checklists = ChecklistRepository()
    private val todos = TodoRepository()
    private val checklist = checklists.createChecklist("出差", "行李")
    private val passport = todos.createTodo("护照", null, checklist.id)
    private val charger = todos.createTodo("充电器", null, checklist.id)

    /**
     * Keeps the repository's order for the checklist, so the list comparisons below also check
     * positions.
     */
    private fun titles() = todos.getTodosByChecklist(checklist.id).map { it.title }

    @Test
    fun ticksTodoAndShowsProgress() {
        start(Root, ChecklistDetailRoute(checklist.id))
        waitForText("护照")
        compose.onAllNodes(isToggleable())[0].performClick()
        waitFor { vm<ChecklistViewModel>().currentChecklistFlow.value?.progress == 0.5f }
        assertEquals(true, todos.getTodo(passport.id)!!.isCompleted)

        compose.onNodeWithContentDescription("调整顺序").performClick()
        assertEquals(TodoReorderRoute(checklist.id), backStack.last())
    }

    @Test
    fun aNewTodoUpdatesTheProgressOfADoneChecklist() {
        listOf(passport, charger).forEach { todos.setTodoCompleted(it.id, true) }
        checklists.updateProgress(checklist.id)
        start(Root, ChecklistDetailRoute(checklist.id))
        waitForText("护照")
        compose.onNodeWithContentDescription("添加待办事项").performClick()
        compose.onNodeWithText("标题").performTextInput("转换插头")
        compose.onNodeWithText("添加").performClick()
        waitFor { vm<ChecklistViewModel>().currentChecklistFlow.value?.progress == 2f / 3 }
        assertFalse(checklists.getChecklist(checklist.id)!!.isCompleted)
    }

    @Test
    fun addsFromInboxEditsAndRemoves() {
        InboxRepository().saveInboxItem("买转换插头")
        start(Root, ChecklistDetailRoute(checklist.id))
        waitForText("护照")
        compose.onNodeWithContentDescription("添加待办事项").performClick()
        compose.onNodeWithText("从收集箱选择").performClick()
        waitForText("买转换插头")
        compose.onNodeWithText("买转换插头").performClick()
        waitFor { titles() == listOf("护照", "充电器", "买转换插头") }
        // Exactly one inbox row with that title remains: adding from the inbox neither removes the
        // item nor duplicates it.
        assertEquals(1, LitePal.where("title = ?", "买转换插头").count(InboxItem::class.java))

        compose.onAllNodesWithContentDescription("编辑")[0].performClick()
        compose.onNodeWithText("标题").performTextReplacement("身份证")
        compose.onNodeWithText("保存").performClick()
        waitFor { todos.getTodo(passport.id)!!.title == "身份证" }

        compose.onAllNodesWithContentDescription("移出清单")[1].performClick()
        waitFor { todos.getTodo(charger.id)!!.checklistId == null }
        waitFor { compose.onAllNodesWithText("充电器").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun savesAsTemplateThenDeletes() {
        start(Root, ChecklistDetailRoute(checklist.id))
        waitForText("护照")
        compose.onNodeWithContentDescription("保存为模板").performClick()
        compose.onNodeWithText("保存").performClick()
        waitFor { checklists.getTemplates().singleOrNull()?.todoCount == 2 }
        assertEquals("出差 模板", checklists.getTemplates().single().name)
        // The checklist itself keeps its name.
        assertEquals("出差", checklists.getChecklist(checklist.id)!!.name)

        compose.onNodeWithContentDescription("删除清单").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor { checklists.getChecklist(checklist.id) == null }
        // Confirming the delete pops the detail route, leaving only Root.
        assertEquals(listOf(Root), backStack.toList())
    }
}
