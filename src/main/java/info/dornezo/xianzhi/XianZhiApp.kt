package info.dornezo.xianzhi

import android.app.Application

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
    }

}
