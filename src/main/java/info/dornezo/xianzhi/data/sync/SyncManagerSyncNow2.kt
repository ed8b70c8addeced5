package info.dornezo.xianzhi.data.sync

import android.util.Log

internal suspend fun SyncManager.syncNow2(token: String) {
    // One atomic step, so of two callers starting together only one runs.
    if (!isSyncing.compareAndSet(false, true)) return

    try {
        prepare()
        
        // Push runs before pull, so local changes are sent before remote ones are fetched.
        pushChanges(token)
        pullChanges(token)
    } catch (e: Exception) {
        Log.e("SyncManager", "Sync failed: ${e.message}")
    } finally {
        isSyncing.value = false
        release()
    }
}
