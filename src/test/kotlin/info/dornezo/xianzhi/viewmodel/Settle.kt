/*
 * Lets the view model tests run viewModelScope work under Robolectric's paused main looper in two
 * ways. settle is called after a view model call to finish everything. awaitMainLooperTask is
 * called to stop a load halfway, with its result queued but not yet run. Both give up after ten
 * seconds.
 */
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
        // idle runs only what is queued now. IO work that posts later needs another pass, hence
        // the loop with a short sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (job.children.none { it.isActive }) return this
        Thread.sleep(2)
    }
    // Reaching the deadline fails the test with the view model's class name.
    error("${javaClass.simpleName} still busy")
}

/** Waits until a suspended view model coroutine's IO work has posted its way back to the paused main looper. */
fun awaitMainLooperTask() {
    val deadline = System.currentTimeMillis() + 10_000
    // isIdle turns false as soon as a task is queued, and nothing here runs that task.
    while (shadowOf(Looper.getMainLooper()).isIdle) {
        check(System.currentTimeMillis() < deadline) { "nothing came back to the main looper" }
        Thread.sleep(1)
    }
}
