/*
 * Tests HabitReminderWorker both through the test WorkManager and by calling doWork directly with
 * TestListenableWorkerBuilder. Notifications are permitted and collected by the shadow
 * NotificationManager. The worker must post only when a habit is due and not yet done today, and
 * keep reminder work enqueued for any habit still active. For archived or missing habits it must
 * end the chain, returning success or failure respectively.
 */
package info.dornezo.xianzhi.worker

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.data.repository.HabitRepository
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.viewmodel.initTestWorkManager
import info.dornezo.xianzhi.viewmodel.reminderPending
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HabitReminderWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = HabitRepository()
    /**
     * The shadow records every posted notification for the assertions below.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        initTestWorkManager()
        // Granting POST_NOTIFICATIONS lets the worker post on Android versions that require that
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Calls doWork directly, outside WorkManager, with the habit id as input. The returned result
     * shows how the chain ended.
     */
    private fun run(habitId: Long): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<HabitReminderWorker>(app)
            .setInputData(workDataOf(HabitReminderWorker.INPUT_HABIT_ID_KEY to habitId)).build().doWork()
    }

    /**
     * Every habit gets the reminder time 21:00. Only the frequency varies.
     */
    private fun habit(frequencyType: Int = Habit.FREQ_DAILY, frequencyValue: String? = null) =
        repo.createHabit("读书", null, Habit.TYPE_SINGLE, frequencyType, frequencyValue, null, Habit.TIME_ALL_DAY, "21:00")

    @Test
    fun notifiesWhenDueAndNotDoneThenSchedulesTheNextWithoutCancellingItself() {
        val habit = habit()
        ReminderScheduler.schedule(app, habit.id, "21:00")
        val workManager = WorkManager.getInstance(app)
        val first = workManager.getWorkInfosForUniqueWork("habit_reminder_${habit.id}").get().single()
        // The first work waits on its initial delay until the test driver marks the delay met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(first.id)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds until the first run finishes.
        while (!workManager.getWorkInfoById(first.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(first.id).get()!!.state)
        val posted = notifications.allNotifications.single()
        assertEquals("habit_reminder_channel", posted.channelId)
        assertTrue(posted.extras.getString("android.text")!!.contains("读书"))
        // Reminder work is still enqueued after the first run finished, so that run scheduled its
        // successor under the same unique name rather than cancelling it.
        assertTrue(reminderPending(habit.id))
    }

    @Test
    fun staysQuietWhenDoneOrNotDueButKeepsTheChain() {
        val done = habit()
        // Marks today's record done, using the same yyyy-MM-dd form of the current date.
        repo.setRecordCompleted(done.id, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()), true)
        run(done.id)
        // Calendar weekdays run 1 (Sunday) to 7. day % 7 + 1 gives the next day, so Saturday 7
        // becomes 1 and Tuesday 3 becomes 4.
        val tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1
        val notDue = habit(Habit.FREQ_WEEKLY, tomorrow.toString())
        run(notDue.id)
        assertTrue(notifications.allNotifications.isEmpty())
        // Neither run posts anything, yet both leave reminder work enqueued.
        assertTrue(reminderPending(done.id) && reminderPending(notDue.id))
    }

    @Test
    fun archivedOrMissingHabitEndsTheChain() {
        val archived = habit()
        repo.setArchived(archived.id, true)
        // An archived habit ends with success and leaves no reminder enqueued.
        assertEquals(ListenableWorker.Result.success(), run(archived.id))
        assertFalse(reminderPending(archived.id))
        // The id −1 has no habit, and the run ends with failure.
        assertEquals(ListenableWorker.Result.failure(), run(-1L))
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
