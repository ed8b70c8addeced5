package info.dornezo.xianzhi

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration

import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncPoller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.litepal.LitePal

/**
 * WorkManager's own start-up provider comes from its library manifest, which this build does not
 * merge, so the app is the Configuration.Provider: WorkManager then starts on first use.
 */
class XianZhiApp : Application(), Configuration.Provider {

    companion object {
        lateinit var instance: Application
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // LitePal must be initialized before any model query runs.
        LitePal.initialize(this)
        instance = this
        // HabitReminderWorker posts to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("habit_reminder_channel", "习惯提醒", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // With a stored sign-in, sync polling starts with the app.
        CoroutineScope(Dispatchers.IO).launch {
            if (AuthRepository(this@XianZhiApp).getToken().isNotBlank()) SyncPoller.startPolling()
        }
    }

}
