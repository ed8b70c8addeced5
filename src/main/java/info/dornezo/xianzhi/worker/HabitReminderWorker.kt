/*
 * Background job that gets a habit id as input, decides whether to post a reminder notification
 * for that habit, and queues the next run. doWork loads the habit and today's record from the
 * repository. It calls showNotification only when the habit is active, due today and not yet
 * completed. Whenever an unarchived habit has a reminder time, it passes that time to
 * ReminderScheduler, so each run schedules the next one.
 */
package info.dornezo.xianzhi.worker

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import info.dornezo.xianzhi.MainActivity
import info.dornezo.xianzhi.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.data.repository.HabitRepository

class HabitReminderWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val INPUT_HABIT_ID_KEY = "input_habit_id"
    }

    override suspend fun doWork(): Result {
        val habitId = inputData.getLong(INPUT_HABIT_ID_KEY, -1L)

        // -1 is the default for a missing key, so work without a habit id fails.
        if (habitId == -1L) return Result.failure()

        val habitRepository = HabitRepository()
        val habit = habitRepository.getHabit(habitId)

        // A missing or archived habit returns success without rescheduling, which ends the
        // reminder chain.
        if (habit != null && !habit.isArchived) {
            if (!habit.isDueToday()) {
                Log.d("HabitReminderWorker", "习惯 [${habit.title}] 今日无需打卡(按频率跳过)，安排明天继续。")
                // 安排下一次提醒
                habit.reminderTime?.let { reminderTime ->
                    ReminderScheduler.schedule(applicationContext, habitId, reminderTime)
                }
                // A habit not due today is rescheduled and returns success with no notification.
                return Result.success()
            }

            // Today's key uses the device clock and default locale, and must match how records are
            // keyed.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val today = sdf.format(Date())
            val record = habitRepository.getRecord(habitId, today)

            // A missing record for today counts as not completed.
            if (record == null || !record.isCompleted) {
                showNotification(habitId, habit.title)
            } else {
                Log.d("HabitReminderWorker", "习惯 [${habit.title}] 今日已完成，跳过通知。")
            }

            // 核心：后台执行完后，立刻安排明天（或下个周期）的提醒
            habit.reminderTime?.let { reminderTime ->
                ReminderScheduler.schedule(applicationContext, habitId, reminderTime)
            }
        }

        return Result.success()
    }
    fun showNotification(habitId: Long, title: String) {
        val context = applicationContext

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w("HabitReminderWorker", "未授予 POST_NOTIFICATIONS 权限，无法发送通知。")
                return // 没有权限就不发，防止崩溃
            }
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Using the habit id as request code gives each habit its own PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            habitId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "habit_reminder_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("打卡时间到！")
            .setContentText("不要忘记完成你的习惯：$title")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            // Reusing the habit id means a newer reminder replaces the same habit's earlier
            // notification.
            NotificationManagerCompat.from(context).notify(habitId.toInt(), notification)
        } catch (e: SecurityException) {
            Log.e("HabitReminderWorker", "缺少通知权限导致发送失败", e)
        }
    }
}
