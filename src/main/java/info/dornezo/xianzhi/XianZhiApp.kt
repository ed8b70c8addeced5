package info.dornezo.xianzhi

import android.app.Application

import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncPoller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.litepal.LitePal

class XianZhiApp : Application() {

    companion object {
        lateinit var instance: Application
    }

    override fun onCreate() {
        super.onCreate()
        // LitePal must be initialized before any model query runs.
        LitePal.initialize(this)
        instance = this
        // With a stored sign-in, sync polling starts with the app.
        CoroutineScope(Dispatchers.IO).launch {
            if (AuthRepository(this@XianZhiApp).getToken().isNotBlank()) SyncPoller.startPolling()
        }
    }

}
