package info.dornezo.xianzhi.data.sync

// Resets the sync timestamp while keeping local data.
internal fun SyncManager.syncWithStrategy3() {
    // SyncQueue is left untouched here, unlike the full wipe.
    prefs().edit().putLong("lastSyncTime", 0L).apply()
}
