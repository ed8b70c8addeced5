package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation3.runtime.NavKey
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.EditPureTodoRoute
import info.dornezo.xianzhi.ui.navigation.PureTodosRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

/** PureTodosScreen and EditPureTodoScreen with their real ViewModels and database. */
@RunWith(RobolectricTestRunner::class)
class PureTodosScreenTest {
    private val compose = newComposeRule()
    @get:Rule val rules = composeRules(compose)

    private val todos = TodoRepository()
    private val tags = TagRepository()
    private val backStack = mutableStateListOf<NavKey>(PureTodosRoute)
    /**
     * A toggleable node with no content description, so the described toggles are left out.
     */
    private val checkBox = isToggleable() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    private fun show() {
        AppNavigator.attach(backStack)
        compose.setContent {
            when (val key = backStack.last()) {
                is EditPureTodoRoute -> EditPureTodoScreen(key.uid)
                else -> PureTodosScreen(onBack = {})
            }
        }
    }

    private fun seed(title: String, vararg tagIds: Long) =
        todos.createTodo(title, null, null, 0).also { todo -> tagIds.forEach { todos.addTag(todo.id, it) } }

    private fun waitFor(text: String, count: Int = 1) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    private fun stored(title: String) = LitePal.where("title = ?", title).find(Todo::class.java).singleOrNull()

    private fun tagNames(todo: Todo?) = tags.findTagsByTodoId(todo!!.id).map { it.name }.toSet()

    /**
     * Only matches inside a dialog, because the same tag text also appears as a filter chip and on
     * rows.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Uses the only "更多" button, so it works only while the list has a single row.
     */
    private fun rowMenu(action: String) {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun addTodoWithTags() {
        tags.createTag("工作")
        show()
        // The tag is shown as a filter chip before the dialog opens.
        waitFor("工作")
        compose.onNodeWithContentDescription("添加待办").performClick()
        compose.onNodeWithText("待办标题").performTextInput("买菜")
        inDialog("工作").performClick()
        compose.onNodeWithText("确定").performClick()

        waitUntil { stored("买菜")?.let { tagNames(it) } == setOf("工作") }
        waitFor("买菜")
        waitFor("工作", count = 2) // the filter chip and the row's tag
    }

    @Test
    fun addChildThenCollapseAndExpand() {
        val parent = seed("出行")
        show()
        waitFor("出行")
        // The child dialog names its parent, which the check below confirms.
        rowMenu("添加子项")
        inDialog("父项：出行").assertExists()
        compose.onNodeWithText("待办标题").performTextInput("订票")
        compose.onNodeWithText("确定").performClick()

        waitFor("订票")
        assertEquals(parent.id, stored("订票")!!.parentTodoId)
        // The child sits one level below the parent, which was seeded at level 0.
        assertEquals(1, stored("订票")!!.level)

        // The first collapse button belongs to the parent row.
        compose.onAllNodesWithContentDescription("收起")[0].performClick()
        // Hidden by the reloaded list, not by its loading spinner.
        waitUntil { compose.onAllNodesWithContentDescription("展开").fetchSemanticsNodes().isNotEmpty() }
        waitFor("订票", count = 0)
        compose.onNodeWithContentDescription("展开").performClick()
        waitFor("订票")
    }

    @Test
    fun editInDialogAndOnEditScreen() {
        val work = tags.createTag("工作")
        tags.createTag("生活")
        val todo = seed("读书", work.id)
        show()
        waitFor("读书")
        rowMenu("编辑")
        // The title field is found by its current text.
        compose.onNode(hasSetTextAction() and hasText("读书")).performTextReplacement("读好书")
        inDialog("生活").performClick()
        compose.onNodeWithText("确定").performClick()
        // The dialog loaded the todo's own tag, so it is kept beside the added one.
        waitUntil { stored("读好书")?.let { tagNames(it) } == setOf("工作", "生活") }

        waitFor("读好书")
        // The title is merged into its row's node, so the unmerged tree is searched; clicking it
        // opens the edit screen.
        compose.onNodeWithText("读好书", useUnmergedTree = true).performClick()
        assertEquals(EditPureTodoRoute(todo.id), backStack.last())
        waitFor("读好书")
        // A title of just a space counts as empty: saving shows the error and stays on the edit
        // route.
        compose.onNode(hasSetTextAction() and hasText("读好书")).performTextReplacement(" ")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.onNodeWithText("标题不能为空").assertExists()
        assertEquals(EditPureTodoRoute(todo.id), backStack.last())

        // With the title cleared, the field is found by its label instead.
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextReplacement("读完一本书")
        compose.onNodeWithContentDescription("保存").performClick()
        // Saving pops back to the list right away, while the tags are checked by polling.
        assertEquals(PureTodosRoute, backStack.last())
        waitUntil { stored("读完一本书")?.let { tagNames(it) } == setOf("工作", "生活") }
        waitFor("读完一本书")
    }

    @Test
    fun completingMovesTodoToTheCompletedPage() {
        seed("跑步")
        show()
        waitFor("跑步")
        // Completing removes the row from the active list, and the summary counts 1 of 1 done.
        compose.onNode(checkBox).performClick()
        waitFor("跑步", count = 0)
        waitFor("共1项，已完成1项")
        compose.onNodeWithText("已完成 (1)").performClick()
        waitFor("跑步")
        // Unchecking it on the completed page moves it back and clears the stored flag.
        compose.onNode(checkBox).performClick()
        waitFor("跑步", count = 0)
        assertEquals(false, stored("跑步")!!.isCompleted)
    }

    @Test
    fun filterByTag() {
        val work = tags.createTag("工作")
        seed("周报", work.id)
        seed("散步")
        show()
        waitFor("散步")
        // The first match is the filter chip; tapping it again clears the filter.
        compose.onAllNodesWithText("工作")[0].performClick()
        waitFor("散步", count = 0)
        waitFor("周报")
        compose.onAllNodesWithText("工作")[0].performClick()
        waitFor("散步")
    }

    @Test
    fun deleteRemovesTodo() {
        seed("删我")
        show()
        waitFor("删我")
        rowMenu("删除")
        waitFor("删我", count = 0)
        waitUntil { stored("删我") == null }
    }
}
