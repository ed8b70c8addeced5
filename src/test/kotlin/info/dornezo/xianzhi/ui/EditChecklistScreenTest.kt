package info.dornezo.xianzhi.ui

import android.Manifest
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.data.repository.ChecklistRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditChecklistScreenTest : ScreenTest() {
    private val checklists = ChecklistRepository()

    private fun fill(name: String, vararg todos: String) {
        compose.onNodeWithText("名称").performTextInput(name)
        todos.forEach {
            compose.onNodeWithText("待办事项").performTextInput(it)
            compose.onNodeWithText("待办事项").performImeAction()
        }
    }

    /**
     * getChecklists(false) plus getTemplates covers both kinds; find returns the first match by
     * name or null.
     */
    private fun saved(name: String): Checklist? = checklists.getChecklists(false).plus(checklists.getTemplates()).find { it.name == name }

    private fun todosOf(c: Checklist) = TodoRepository().getTodosByChecklist(c.id).map { it.title }

    @Test
    fun createsChecklistWithTodosAndTags() {
        TagRepository().createTag("工作")
        start(Root, EditChecklistRoute())
        fill("出差", "护照", "充电器")
        waitForText("工作")
        compose.onNodeWithText("工作").performClick()
        compose.onNodeWithContentDescription("创建").performClick()

        waitFor { saved("出差") != null && todosOf(saved("出差")!!).size == 2 && saved("出差")!!.tags.isNotEmpty() }
        val checklist = saved("出差")!!
        assertEquals(listOf("护照", "充电器"), todosOf(checklist))
        assertEquals(listOf("工作"), checklist.tags.map { it.name })
        // A successful create pops the editor, leaving Root alone.
        assertEquals(listOf(Root), backStack.toList())
    }

    @Test
    fun refusesBlankName() {
        start(Root, EditChecklistRoute())
        compose.onNodeWithContentDescription("创建").performClick()
        compose.onNodeWithText("名称不能为空").assertExists()
        assertEquals(0, LitePal.count(Checklist::class.java))
        // Nothing is saved and the editor stays open: Root plus EditChecklistRoute.
        assertEquals(2, backStack.size)
    }

    @Test
    fun savesTemplateAndStartsChecklistFromIt() {
        TagRepository().createTag("家")
        // Seeds 出差模板 with tag 工作, so templatesFlow holds two templates once 周末模板 is saved.
        checklists.createChecklist("出差模板", null, true, null, listOf("工作"), null)
        start(Root, EditChecklistRoute(-1, true))
        compose.onNodeWithText("新建模板").assertExists()
        fill("周末模板", "拖地")
        waitForText("家")
        compose.onNodeWithText("家").performClick()
        compose.onNodeWithContentDescription("创建").performClick()
        waitFor { saved("周末模板")?.let { it.isTemplate && it.tags.isNotEmpty() && todosOf(it).isNotEmpty() } == true }

        // runOnIdle changes the back stack on the UI thread, and the key on the stack size gives
        // the new editor fresh state.
        compose.runOnIdle { backStack.add(EditChecklistRoute()) }
        compose.onNodeWithText("名称").performTextInput("周末")
        waitFor { vm<ChecklistViewModel>().templatesFlow.value.size == 2 }
        // A second template picked replaces the first one's tags.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("出差模板"))
        compose.onNodeWithText("出差模板").performClick()
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("工作"))
        // Waits until 出差模板's tag 工作 is shown as selected before the second pick, so the
        // replacement by 家 is visible in the saved tags.
        waitFor { compose.onAllNodes(hasText("工作") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("周末模板"))
        compose.onNodeWithText("周末模板").performClick()
        waitForText("拖地")
        compose.onNodeWithContentDescription("创建").performClick()

        waitFor { saved("周末")?.let { todosOf(it).isNotEmpty() && it.tags.isNotEmpty() } == true }
        val checklist = saved("周末")!!
        assertTrue(!checklist.isTemplate)
        assertEquals(listOf("拖地"), todosOf(checklist))
        assertEquals(listOf("家"), checklist.tags.map { it.name })
        assertEquals(listOf("拖地"), todosOf(saved("周末模板")!!))
    }

    @Test
    fun dueDateAsksForCalendarAndSaves() {
        // Read directly, so the don't-ask-again flag stored by the dialog can be checked.
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        start(Root, EditChecklistRoute())
        fill("体检")
        compose.onNodeWithText("设置截止日期").performClick()
        // Confirms the picker without changing it, which is enough to give the checklist a due
        // date.
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithContentDescription("创建").performClick()
        // Declined for good: stored, and the checklist is saved with its due date.
        compose.onNodeWithText("拒绝并不再询问").performClick()
        waitFor { saved("体检") != null }
        assertNotNull(saved("体检")!!.dueDate)
        assertTrue(prefs.isCalendarPermissionDontAskAgain())

        // With the permission, the reminder is tried; here there is no calendar, so the notice shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        // A fresh editor on top, for a second checklist made with the permission granted.
        compose.runOnIdle { backStack.add(EditChecklistRoute()) }
        fill("复诊")
        compose.onNodeWithText("设置截止日期").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithContentDescription("创建").performClick()
        compose.onNodeWithText("无法创建日程提醒。清单将会保存，但不会添加提醒。").assertExists()
        // While the notice is open nothing is saved; dismissing it with 确定 lets the save go ahead.
        assertEquals(null, saved("复诊"))
        compose.onNodeWithText("确定").performClick()
        waitFor { saved("复诊") != null }
        assertEquals(listOf(Root), backStack.toList())
    }
}
