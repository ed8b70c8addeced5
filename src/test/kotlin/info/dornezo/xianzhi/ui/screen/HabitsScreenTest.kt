/*
 * Tests the habit list, edit sheet, card and detail screens against the real database. Each test
 * seeds habits through HabitRepository, then show() attaches backStack to AppNavigator and renders
 * the detail screen or the list, depending on the top key. Actions go through semantics nodes.
 * Results are checked by polling LitePal rows or the node tree, because saves and reloads finish
 * after the click returns.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.navigation3.runtime.NavKey
import app.data.repository.HabitRepository
import app.data.repository.TagRepository
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.HabitDetailRoute
import info.dornezo.xianzhi.ui.navigation.HabitsRoute
import info.dornezo.xianzhi.ui.viewmodel.HabitsViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

/** HabitsScreen, HabitCard, HabitEditSheet and HabitDetailScreen with their real ViewModels and database. */
@RunWith(RobolectricTestRunner::class)
class HabitsScreenTest {
    private val compose = newComposeRule()
    @get:Rule val rules = composeRules(compose)

    private val habits = HabitRepository()
    /**
     * Kept as a field so a test can swap the first key before show(), as the weekly-habit test
     * does.
     */
    private val backStack = mutableStateListOf<NavKey>(HabitsRoute)
    /**
     * Today's date in yyyy-MM-dd form, the same date-string form the record calls use elsewhere in
     * these tests.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun show() {
        AppNavigator.attach(backStack)
        compose.setContent {
            when (val key = backStack.last()) {
                is HabitDetailRoute -> HabitDetailScreen(key.uid)
                else -> HabitsScreen(onBack = {})
            }
        }
    }

    /**
     * Defaults to a single, daily, all-day habit.
     */
    private fun seed(title: String, type: Int = Habit.TYPE_SINGLE, frequencyType: Int = Habit.FREQ_DAILY, frequencyValue: String? = null) =
        habits.createHabit(title, null, type, frequencyType, frequencyValue, null, Habit.TIME_ALL_DAY, null)

    /**
     * Waits until exactly count nodes show the text; a count of 0 waits for it to disappear.
     * Throws after 5 seconds.
     */
    private fun waitFor(text: String, count: Int = 1) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    /**
     * Null when no row has the title, and also when more than one does.
     */
    private fun stored(title: String) = LitePal.where("title = ?", title).find(Habit::class.java).singleOrNull()

    @Test
    fun createSingleWithNewTagAndMulti() {
        show()
        compose.onNodeWithContentDescription("新建习惯").performClick()
        compose.onNodeWithText("名称").performTextInput("喝水")
        // The new-tag field is below the fold, so it is scrolled into view first.
        compose.onNodeWithText("新标签").performScrollTo().performTextInput("健康")
        compose.onNodeWithContentDescription("添加标签").performClick()
        waitFor("健康")
        // The added tag shows up as a chip, and clicking it selects it for this habit.
        compose.onNodeWithText("健康").performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitUntil { stored("喝水") != null }
        val single = stored("喝水")!!
        assertEquals(Habit.TYPE_SINGLE, single.habitType)
        val tagId = TagRepository().getTags().single { it.name == "健康" }.id
        // The habit's tag links must hold exactly the new tag's id.
        waitUntil { LitePal.where("habitId = ?", single.id.toString()).find(HabitTag::class.java).map { it.tagId } == listOf(tagId) }
        waitFor("喝水")

        compose.onNodeWithContentDescription("新建习惯").performClick()
        compose.onNodeWithText("名称").performTextInput("晨练")
        // Choosing multiple sub-items brings up the sub-item input used below.
        compose.onNodeWithText("多个子项").performClick()
        for (item in listOf("拉伸", "俯卧撑")) {
            compose.onNodeWithText("新子项").performTextInput(item)
            compose.onNodeWithContentDescription("添加子项").performClick()
        }
        compose.onNodeWithText("每周").performScrollTo().performClick()
        // frequencyValue holds Calendar day numbers, so Monday is stored as "2", as the assertion
        // below checks.
        compose.onNodeWithText("周一").performScrollTo().performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitUntil { stored("晨练") != null }
        val multi = stored("晨练")!!
        assertEquals(Habit.TYPE_MULTIPLE, multi.habitType)
        assertEquals("2", multi.frequencyValue)
        waitUntil { habits.getSubItems(multi.id).map { it.title } == listOf("拉伸", "俯卧撑") }
    }

    @Test
    fun checkInAndTickSubItem() {
        val single = seed("喝水")
        val multi = seed("晨练", type = Habit.TYPE_MULTIPLE)
        val stretch = habits.addSubItem(multi.id, "拉伸")
        habits.addSubItem(multi.id, "俯卧撑")
        show()
        // The multi card's counter starts at 0 of its 2 sub-items.
        waitFor("0/2")
        // The first toggle is the first sub-item; ticking it stores its id in today's record.
        compose.onAllNodes(isToggleable())[0].performClick()
        waitFor("1/2")
        assertEquals("[${stretch.id}]", habits.getRecord(multi.id, today)!!.completedSubItemIds)

        // A tap on a multi-item card leaves its record to the sub-items; a single habit's checks in.
        compose.onNodeWithText("晨练").performClick()
        compose.onNodeWithText("喝水").performClick()
        waitUntil { habits.getRecord(single.id, today)?.isCompleted == true }
        waitUntil { compose.onAllNodes(hasContentDescription("已完成")).fetchSemanticsNodes().isNotEmpty() }
        val record = habits.getRecord(multi.id, today)!!
        // Only one of two sub-items is done, so the multi record stays incomplete.
        assertEquals(listOf(false, 1, 2), listOf(record.isCompleted, record.completedCount, record.totalCount))
        // Ticking the second sub-item completes the multi habit's record for today.
        compose.onAllNodes(isToggleable())[1].performClick()
        waitUntil { habits.getRecord(multi.id, today)!!.isCompleted }
        waitFor("2/2")
        // A second tap undoes the check-in.
        compose.onNodeWithText("喝水").performClick()
        waitUntil { habits.getRecord(single.id, today)?.isCompleted == false }
    }

    @Test
    fun archiveAndUnarchive() {
        seed("喝水")
        show()
        waitFor("喝水")
        // Archiving hides the habit from the active list, and the stored flag becomes true.
        compose.onNodeWithContentDescription("归档").performClick()
        waitFor("喝水", count = 0)
        assertEquals(true, stored("喝水")!!.isArchived)
        // The archived view lists it, and unarchiving removes it from that view.
        compose.onNodeWithContentDescription("查看归档").performClick()
        waitFor("喝水")
        compose.onNodeWithContentDescription("取消归档").performClick()
        waitFor("喝水", count = 0)
        compose.onNodeWithContentDescription("查看活跃").performClick()
        waitFor("喝水")
        assertEquals(false, stored("喝水")!!.isArchived)
    }

    @Test
    fun deleteFromCardAndFromDetail() {
        seed("喝水")
        val other = seed("读书")
        show()
        waitFor("喝水")
        // The first delete button belongs to the first card; afterwards only one card, and so one
        // details button, is left.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitFor("喝水", count = 0)
        assertEquals(null, stored("喝水"))

        compose.onNodeWithContentDescription("详情").performClick()
        assertEquals(HabitDetailRoute(other.id), backStack.last())
        compose.onNodeWithContentDescription("更多").performClick()
        // The first tap picks the menu item; the second hits the confirm dialog's button once the
        // menu has closed.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确认删除？").assertExists()
        compose.onNodeWithText("删除").performClick()
        waitUntil { stored("读书") == null }
        // Deleting from the detail screen pops back to the list.
        assertEquals(HabitsRoute, backStack.last())
    }

    @Test
    fun reorderByLongPressDrag() {
        seed("甲")
        seed("乙")
        seed("丙")
        show()
        waitFor("丙")
        // The screen's entry asks for a reload beside the first load; the drag starts once both are in.
        waitUntil { !ViewModelProvider(compose.activity)[HabitsViewModel::class.java].loading.value }
        compose.onNodeWithText("甲").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            // Twenty moves of 40 px drag the row 800 px down without advancing event time.
            repeat(20) { moveBy(Offset(0f, 40f)) }
            up()
        }
        // The stored order is checked: the first habit is no longer the dragged one.
        waitUntil { habits.getAllHabits(true).first().title != "甲" }
    }

    @Test
    fun detailShowsHistoryAndGoesBack() {
        val habit = seed("喝水")
        // One past day checked in and one not, so the detail history shows both status labels.
        habits.setRecordCompleted(habit.id, "2024-01-01", true)
        habits.setRecordCompleted(habit.id, "2024-01-02", false)
        show()
        waitFor("喝水")
        compose.onNodeWithContentDescription("详情").performClick()
        assertEquals(HabitDetailRoute(habit.id), backStack.last())
        waitFor("2024-01-02")
        waitFor("2024-01-01")
        compose.onNodeWithText("已打卡").assertExists()
        compose.onNodeWithText("未完成").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(HabitsRoute, backStack.last())
    }

    @Test
    fun weeklyHabitNotDueTodayStillOpens() {
        // DAY_OF_WEEK runs 1 to 7, so this gives the next day: Saturday 7 becomes 1, and Monday 2
        // becomes 3. It never equals today.
        val otherDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1
        val habit = seed("周跑", frequencyType = Habit.FREQ_WEEKLY, frequencyValue = otherDay.toString())
        // Replaces the root key so the detail screen opens directly.
        backStack[0] = HabitDetailRoute(habit.id)
        show()
        waitFor("每周")
        // A habit not due today must still load, not show the not-found text.
        compose.onNodeWithText("打卡项不存在").assertDoesNotExist()
    }
}
