/*
 * Schedules and cancels habit reminders through WorkManager. schedule parses an HH:mm time, works
 * out the delay until that time next occurs, and enqueues a one-time HabitReminderWorker that
 * carries the habit id. cancel drops the same unique work. Both calls build the work name from the
 * habit id alone, so they always reach the same chain.
 */
package info.dornezo.xianzhi.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** One pending HabitReminderWorker per habit, as unique work "habit_reminder_<habitId>". */
object ReminderScheduler {

    private fun workName(habitId: Long) = "habit_reminder_$habitId"

    /** Schedules the reminder for the next time of day [reminderTime] ("HH:mm"): today if still ahead, else tomorrow. */
    fun schedule(context: Context, habitId: Long, reminderTime: String) {
        val parts = reminderTime.split(":")
        // A missing or non-numeric hour returns without scheduling anything. A missing minute
        // defaults to 0, so "7" means 07:00.
        val hour = parts[0].trim().toIntOrNull() ?: return
        val minute = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time equal to now counts as already passed. For example, at 21:30 with "08:00",
            // next is tomorrow at 08:00 and the delay is 10.5 hours.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        val request = OneTimeWorkRequestBuilder<HabitReminderWorker>()
            .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(HabitReminderWorker.INPUT_HABIT_ID_KEY to habitId))
            .build()
        // The worker schedules its next run from inside doWork: appending waits for the running
        // work instead of cancelling it (REPLACE would). A finished or cancelled chain is replaced.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(workName(habitId), ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Cancels whatever is pending or chained under the habit's unique name. A habit with nothing
     * scheduled is unaffected.
     */
    fun cancel(context: Context, habitId: Long) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(habitId))
    }
}
