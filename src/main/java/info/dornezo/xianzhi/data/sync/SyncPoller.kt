/*
 * Runs background sync through SyncManager and reports results through two shared flows.
 * startPolling first primes SyncManager's pending and conflict state, then syncs every 30 seconds
 * while a token is stored. The other entry points each run one sync on request. After such a sync,
 * an event goes to syncEventFlow, and any remaining conflict count goes to conflictCountFlow. The
 * poll loop emits neither.
 */
package info.dornezo.xianzhi.data.sync

import android.util.Log
import info.dornezo.xianzhi.XianZhiApp
import info.dornezo.xianzhi.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SyncPoller {

    /**
     * SupervisorJob keeps one failed launch from cancelling the poll loop or other syncs in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null

    /**
     * tryEmit never suspends, and it drops the event when a subscriber has not yet taken the one
     * already buffered.
     */
    private val _syncEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val syncEventFlow: SharedFlow<Unit> = _syncEvents.asSharedFlow()

    private val _conflictCountFlow = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val conflictCountFlow: SharedFlow<Int> = _conflictCountFlow.asSharedFlow()

    fun startPolling() {
        // A running loop is left alone, while a finished or cancelled job is replaced.
        if (pollJob?.isActive == true) return

        // These calls run on the caller's thread, before the loop launches.
        SyncManager.clearPending()
        SyncManager.loadPending()
        SyncManager.refreshConflictCounts()

        pollJob = scope.launch {
            while (isActive) {
                try {
                    val authRepo = AuthRepository(XianZhiApp.instance)
                    val token = authRepo.getToken()
                    if (token.isNotBlank()) {
                        SyncManager.sync(token)
                    }
                } catch (e: Exception) {
                    // Errors are only logged, and the loop still reaches the delay and tries
                    // again.
                    Log.e("SyncPoller", "Poller error: ${e.message}")
                }
                delay(30_000)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        // Clearing the reference lets a later startPolling launch a new loop.
        pollJob = null
    }

    fun syncAndNotify(token: String) {
        scope.launch {
            try {
                SyncManager.sync(token)
                _syncEvents.tryEmit(Unit)
                // The count is read after sync returns, and zero is not emitted.
                val cc = SyncManager.conflictCountState.value
                if (cc > 0) {
                    _conflictCountFlow.tryEmit(cc)
                }
            } catch (e: Exception) {
                Log.e("SyncPoller", "syncAndNotify error: ${e.message}")
            }
        }
    }

    fun syncWithStrategyAndNotify(token: String, strategy: SyncManager.ConflictStrategy) {
        scope.launch {
            try {
                SyncManager.syncWithStrategy(token, strategy)
                _syncEvents.tryEmit(Unit)
                val cc = SyncManager.conflictCountState.value
                if (cc > 0) {
                    _conflictCountFlow.tryEmit(cc)
                }
            } catch (e: Exception) {
                Log.e("SyncPoller", "syncWithStrategyAndNotify error: ${e.message}")
            }
        }
    }

    private var triggerJob: Job? = null

    fun triggerSync() {
        // Calls are debounced, so calls at 0, 200 and 400 ms produce one sync near 900 ms.
        triggerJob?.cancel()
        triggerJob = scope.launch {
            delay(500)
            try {
                val authRepo = AuthRepository(XianZhiApp.instance)
                val token = authRepo.getToken()
                if (token.isNotBlank()) {
                    SyncManager.sync(token)
                    _syncEvents.tryEmit(Unit)
                    val cc = SyncManager.conflictCountState.value
                    if (cc > 0) {
                        _conflictCountFlow.tryEmit(cc)
                    }
                }
            } catch (e: Exception) {
                Log.e("SyncPoller", "Trigger sync error: ${e.message}")
            }
        }
    }
}
