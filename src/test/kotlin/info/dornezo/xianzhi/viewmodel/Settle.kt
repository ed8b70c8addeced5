package info.dornezo.xianzhi.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until none of the view model's coroutines (they switch to IO) is left. */
fun <T : ViewModel> T.settle(): T {
    val job = viewModelScope.coroutineContext.job
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (job.children.none { it.isActive }) return this
        Thread.sleep(2)
    }
    error("${javaClass.simpleName} still busy")
}
