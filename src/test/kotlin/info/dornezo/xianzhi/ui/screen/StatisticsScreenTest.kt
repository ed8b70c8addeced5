package info.dornezo.xianzhi.ui.screen

import android.content.ContentValues
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasAnySibling
import androidx.test.core.app.ApplicationProvider
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.navigation.StatisticsRoute
import info.dornezo.xianzhi.ui.navigation.UserDayRoute
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsScreenTest {
    private val compose = newComposeRule()
    @get:Rule val rules = composeRules(compose)
    private val todos = TodoRepository()
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to shift completion times by
     * whole days.
     */
    private val dayMillis = 24 * 60 * 60 * 1000L
    /**
     * Formats a millisecond timestamp as yyyy-MM-dd in the default time zone, the text the rows
     * and routes below are matched against.
     */
    private fun day(millis: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(millis)

    /** Four todos: 买菜 and 跑步 completed today, 读书 two days ago, 洗车 open. */
    private fun knownTodos() {
        listOf("买菜", "跑步", "读书", "洗车").map { todos.createTodo(it, null, null) }.take(3).forEachIndexed { i, todo ->
            todos.setTodoCompleted(todo.id, true)
            if (i == 2) LitePal.update(Todo::class.java, ContentValues().apply { put("completionTime", System.currentTimeMillis() - 2 * dayMillis) }, todo.id)
        }
    }

    @Test
    fun completionRateAndTodayCompletedWithTheLastSevenDays() {
        // Logs out before seeding, so the screen starts from a logged-out state.
        runBlocking { AuthRepository(ApplicationProvider.getApplicationContext()).logout() }
        knownTodos()
        // The lambda renders StatisticsScreen only for StatisticsRoute entries, using that route's
        // mode. stack is the route list that later steps read and replace.
        val stack = compose.host(StatisticsRoute(StatisticsType.COMPLETION_RATE)) { (it as? StatisticsRoute)?.let { r -> StatisticsScreen(r.mode) } }
        // Matches a value text only when it has a sibling holding the label, which ties each
        // number to its own row rather than to any equal text elsewhere. The unmerged tree keeps a
        // row's texts as separate nodes.
        fun row(label: String, value: String) = compose.onNode(hasText(value) and hasAnySibling(hasText(label)), useUnmergedTree = true).assertExists()
        row("全部待办", "4"); row("已完成", "3"); row("完成率", "75%")
        val today = day(System.currentTimeMillis())
        val twoDaysAgo = day(System.currentTimeMillis() - 2 * dayMillis)
        // Today has 2 completions, yesterday 0, and two days ago 1, which is the back-dated "读书".
        row(today, "完成 2 项"); row(day(System.currentTimeMillis() - dayMillis), "完成 0 项"); row(twoDaysAgo, "完成 1 项")
        compose.onNodeWithText(twoDaysAgo).performClick()
        // Tapping a date row pushes a UserDayRoute for that date, with 0L as its second argument.
        assertEquals(UserDayRoute(twoDaysAgo, 0L), stack.last())

        // Replacing the stack's contents re-renders the host in today-completed mode without
        // another setContent.
        stack.clear(); stack.add(StatisticsRoute(StatisticsType.TODAY_COMPLETED))
        compose.onNodeWithText("今日完成（2）").assertExists()
        compose.onNodeWithText("买菜").assertExists()
        compose.onNodeWithText("跑步").assertExists()
        // "读书" was completed two days ago, so it is left out of today's list.
        compose.onNodeWithText("读书").assertDoesNotExist()
    }

    @Test
    fun aDayListsItsCompletedTodosAndHabitCheckIns() {
        knownTodos()
        val habit = Habit().apply { title = "喝水" }.also { it.save() }
        val date = day(System.currentTimeMillis())
        // Todo 1 (买菜) and record 1 share an id; the day lists both.
        HabitRecord().apply { habitId = habit.id; this.date = date; isCompleted = true }.save()
        // This record is dated two days ago and is not completed, so the habit section still
        // counts only one check-in.
        HabitRecord().apply { habitId = habit.id; this.date = day(System.currentTimeMillis() - 2 * dayMillis) }.save()
        compose.setContent { UserDayScreen(date, 0L) }
        compose.onNodeWithText("完成的待办（2）").assertExists()
        compose.onNodeWithText("买菜").assertExists()
        compose.onNodeWithText("读书").assertDoesNotExist()
        compose.onNodeWithText("习惯打卡（1）").assertExists()
        compose.onNodeWithText("喝水").assertExists()
        // "已完成" comes from the check-in record saved as completed.
        compose.onNodeWithText("已完成").assertExists()
    }
}
