/*
 * Reads the saved token and, when it is present, runs a sync with the merge conflict strategy and
 * then starts polling.
 */
package info.dornezo.xianzhi.ui.screen

import android.content.Context
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller

/**
 * Has the suspend (Context) -> Unit shape that LoginScreen's sync dialog takes as a strategy.
 */
suspend fun loginMergeSync(context: Context) {
    val repo = AuthRepository(context)
    val token = repo.getToken()
    // An empty or whitespace-only token skips the call, so nothing is synced or notified.
    if (token.isNotBlank()) {
        SyncPoller.syncWithStrategyAndNotify(token, SyncManager.ConflictStrategy.MERGE)
        // Polling starts after sign-in, once the chosen strategy's sync is under way.
        SyncPoller.startPolling()
    }
}
