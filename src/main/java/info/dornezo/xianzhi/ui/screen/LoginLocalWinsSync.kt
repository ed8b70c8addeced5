package info.dornezo.xianzhi.ui.screen

import android.content.Context
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller

suspend fun loginLocalWinsSync(context: Context) {
    val repo = AuthRepository(context)
    val token = repo.getToken()
    // A blank token skips the call; otherwise conflicts resolve with LOCAL_WINS instead of MERGE.
    if (token.isNotBlank()) {
        SyncPoller.syncWithStrategyAndNotify(token, SyncManager.ConflictStrategy.LOCAL_WINS)
        // Polling starts after sign-in, once the chosen strategy's sync is under way.
        SyncPoller.startPolling()
    }
}
