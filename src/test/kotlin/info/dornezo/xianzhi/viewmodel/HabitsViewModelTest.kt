/*
 * Tests HabitsViewModel and the Habit due-day rule using LitePal and a test WorkManager on a
 * synchronous executor. The two top-level helpers are shared with the reminder worker test:
 * reminderPending reads the unique work named after a habit id, and initTestWorkManager must run
 * before anything gets a WorkManager instance. createBoth makes one single habit with a reminder
 * time and one multi-item habit with sub-items and a tag. The tests then check records, archiving,
 * ordering, edits and deletion through the view model's flows, the stored rows and the pending
 * reminders.
 */
package info.dornezo.xianzhi.viewmodel

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.data.repository.HabitRepository
import app.data.repository.TagRepository
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.HabitsViewModel
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Whether a reminder is pending for the habit. */
fun reminderPending(habitId: Long): Boolean =
    WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork("habit_reminder_$habitId").get()
        .any { it.state == WorkInfo.State.ENQUEUED }

/**
 * Replaces the app's WorkManager with a test instance whose synchronous executor runs work on the
 * calling thread. Delayed work stays ENQUEUED until a test driver marks its delay met, which is
 * what reminderPending counts as pending.
 */
fun initTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

@RunWith(RobolectricTestRunner::class)
class HabitsViewModelTest {
    private lateinit var vm: HabitsViewModel
    private val repo = HabitRepository()

    @Before
    fun setUp() {
        // Runs before the view model is built, so any WorkManager use from the view model reaches
        // the test instance.
        initTestWorkManager()
        vm = HabitsViewModel().settle()
    }

    // single fails the test if the title is missing or appears more than once.
    private fun habit(title: String) = vm.habits.value.single { it.title == title }

    private fun createBoth() {
        vm.createHabit("跑步", null, Habit.TYPE_SINGLE, Habit.FREQ_DAILY, reminderTime = "07:30")
        vm.settle()
        val tag = TagRepository().createTag("健康")
        // The blank sub-item " " is dropped, leaving "喝水" and "拉伸". tagIds links the new "健康" tag.
        vm.createHabit("晨间", "早上", Habit.TYPE_MULTIPLE, Habit.FREQ_DAILY, subItems = listOf("喝水", " ", "拉伸"), tagIds = listOf(tag.id))
        vm.settle()
    }

    @Test
    fun createSingleAndMultiWithReminder() {
        createBoth()
        assertEquals(listOf("跑步", "晨间"), vm.habits.value.map { it.title })
        val multi = habit("晨间")
        assertEquals(listOf("喝水", "拉伸"), vm.todos.value[multi.id]!!.map { it.title })
        assertEquals(listOf("健康"), vm.tags.value[multi.id]!!.map { it.name })
        // Only "跑步" was given a reminder time, so only it has reminder work enqueued.
        assertTrue(reminderPending(habit("跑步").id))
        assertFalse(reminderPending(multi.id))

        // A habit saved while an earlier load is still out: the reload asked for then still comes.
        // (A load done before loadData returns, not suspended, is no such case: try again.)
        do { vm.loadData() } while (!vm.loading.value)
        // Waits until that load's result has been posted to the paused main looper without running
        // it, so the first load is still unfinished when "读书" is saved.
        awaitMainLooperTask()
        repo.createHabit("读书", null, Habit.TYPE_SINGLE, Habit.FREQ_DAILY, null, null, Habit.TIME_ALL_DAY, null)
        vm.loadData()
        vm.settle()
        // The final list holds all three habits in creation order.
        assertEquals(listOf("跑步", "晨间", "读书"), vm.habits.value.map { it.title })
    }

    @Test
    fun checkInAndSubItemTicksKeepTheRecordInStep() {
        createBoth()
        val single = habit("跑步")
        vm.toggleSingleHabitRecord(single.id)
        vm.settle()
        var record = vm.records.value[single.id]!!
        assertTrue(record.isCompleted)
        // A checked single habit counts 1 of 1, and a second toggle unchecks it.
        assertEquals(1 to 1, record.completedCount to record.totalCount)
        vm.toggleSingleHabitRecord(single.id)
        vm.settle()
        assertFalse(vm.records.value[single.id]!!.isCompleted)

        val multi = habit("晨间")
        // Destructuring takes the sub-items in stored order: "喝水" first, then "拉伸".
        val (water, stretch) = vm.todos.value[multi.id]!!
        vm.toggleHabitSubItem(multi.id, water.id, true)
        vm.settle()
        record = vm.records.value[multi.id]!!
        // completedSubItemIds is stored as bracketed id text. With one of two sub-items ticked,
        // the record is 1 of 2 and not completed.
        assertEquals("[${water.id}]", record.completedSubItemIds)
        assertEquals(1 to 2, record.completedCount to record.totalCount)
        assertFalse(record.isCompleted)
        vm.toggleHabitSubItem(multi.id, stretch.id, true)
        vm.settle()
        assertTrue(vm.records.value[multi.id]!!.isCompleted)
        vm.toggleHabitSubItem(multi.id, water.id, false)
        vm.settle()
        record = vm.records.value[multi.id]!!
        // Unticking "喝水" leaves only the id of "拉伸" and clears completion.
        assertEquals("[${stretch.id}]" to false, record.completedSubItemIds to record.isCompleted)

        // A second record on an older fixed date makes two history entries, and the older one
        // comes last.
        HabitRecord().apply { habitId = multi.id; date = "2020-01-01" }.save()
        val history = runBlocking { vm.getHabitHistory(multi.id) }
        assertEquals(2, history.size)
        assertEquals("2020-01-01", history.last().date)
    }

    @Test
    fun archiveReorderEditDelete() {
        createBoth()
        val run = habit("跑步")
        val morning = habit("晨间")
        vm.toggleArchiveHabit(run.id, true)
        vm.settle()
        assertEquals(listOf("跑步"), vm.archivedHabits.value.map { it.title })
        assertEquals(listOf("晨间"), vm.habits.value.map { it.title })
        // Archiving moves "跑步" from habits to archivedHabits and drops its pending reminder.
        // Unarchiving enqueues it again.
        assertFalse(reminderPending(run.id))
        vm.toggleArchiveHabit(run.id, false)
        vm.settle()
        assertTrue(reminderPending(run.id))

        vm.updateHabitsSortOrder(listOf(morning, run))
        vm.settle()
        assertEquals(listOf("晨间", "跑步"), vm.habits.value.map { it.title })

        val water = vm.todos.value[morning.id]!!.first()
        // The update keeps "喝水", drops "拉伸", adds "冥想", clears every tag with an empty list, and
        // sets the reminder time 06:00, which the habit had not had before.
        vm.updateHabit(morning.id, "早晨", null, Habit.TYPE_MULTIPLE, Habit.FREQ_DAILY, null, null, Habit.TIME_ALL_DAY, "06:00", listOf("喝水", "冥想"), emptyList())
        vm.settle()
        assertEquals(listOf("喝水", "冥想"), vm.todos.value[morning.id]!!.map { it.title })
        // The kept sub-item keeps its id, so existing sub-items are matched by title rather than
        // recreated.
        assertEquals(water.id, vm.todos.value[morning.id]!!.first().id)
        assertTrue(vm.tags.value[morning.id] == null)
        assertTrue(reminderPending(morning.id))

        // Ticking a sub-item creates a record first, so the delete has a record to remove.
        vm.toggleHabitSubItem(morning.id, water.id, true)
        vm.settle()
        vm.deleteHabit(morning.id)
        vm.settle()
        assertEquals(listOf("跑步"), vm.habits.value.map { it.title })
        assertFalse(reminderPending(morning.id))
        assertEquals(0, LitePal.count(HabitRecord::class.java))
        assertEquals(0, LitePal.where("habitId = ?", morning.id.toString()).count(Todo::class.java))
    }

    @Test
    fun dueTodayRules() {
        // The reference day is fixed at noon so that whole-day shifts never cross midnight. In
        // java.util.Calendar numbering this day is a Monday, which is 2.
        val monday = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 1, 12, 0) }
        // Builds an unsaved habit created the given number of whole days before the reference day
        // and asks whether it is due on that day.
        fun due(type: Int, value: String?, createdDaysBefore: Int = 0) = Habit().apply {
            frequencyType = type
            frequencyValue = value
            createdAt = monday.timeInMillis - createdDaysBefore * 86_400_000L
        }.isDueToday(monday)
        assertTrue(due(Habit.FREQ_DAILY, null))
        // Monday (2) is listed and spaces around entries are tolerated. "1,7" (Sunday, Saturday)
        // leaves it out.
        assertTrue(due(Habit.FREQ_WEEKLY, "2, 4"))
        assertFalse(due(Habit.FREQ_WEEKLY, "1,7"))
        // A blank weekly value counts as due every day. A value with no valid day, such as "x", is
        // never due.
        assertTrue(due(Habit.FREQ_WEEKLY, " "))
        assertFalse(due(Habit.FREQ_WEEKLY, "x"))
        // The custom value 3 acts as an interval. Created 6 days before, 6 is a multiple of 3, so
        // the habit is due. Created 4 days before, 4 is not, so it is not due.
        assertTrue(due(Habit.FREQ_CUSTOM, "3", createdDaysBefore = 6))
        assertFalse(due(Habit.FREQ_CUSTOM, "3", createdDaysBefore = 4))
        // An unparseable interval counts as due.
        assertTrue(due(Habit.FREQ_CUSTOM, "abc", createdDaysBefore = 4))
        // A creation time after the reference day is not due, even though −3 is a multiple of 3.
        assertFalse(due(Habit.FREQ_CUSTOM, "3", createdDaysBefore = -3))
    }
}
