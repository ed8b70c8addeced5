/*
 * Shared base for the sync tests: the companion starts one in-process ApiServer per test class and
 * points ApiClient at it, tests get a token from register or signIn, write data, and call settle
 * before checking both sides. newEmail's counter lives in the companion, so addresses stay unique
 * across every test on the same server. After each test, signOut logs out with local data deleted
 * and stops SyncPoller, so the next test starts signed out.
 */
package info.dornezo.xianzhi.sync

import android.os.Looper
import info.dornezo.xianzhi.XianZhiApp
import info.dornezo.xianzhi.data.network.ApiClient
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/** Tests against the server stand-in, started in-process on a free localhost port. */
abstract class ServerTest {
    companion object {
        lateinit var server: ApiServer
        private var users = 0

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the server take any free port; server.port then reports the one it got,
            // which is why baseUrl is set only after start.
            server = ApiServer(0).start()
            ApiClient.baseUrl = "http://localhost:${server.port}"
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    val app get() = XianZhiApp.instance
    val auth get() = AuthRepository(app)

    fun newEmail() = "user${++users}@example.com"

    /** Registers [email] with a code sendCode issued; returns the token. */
    fun register(email: String, password: String = "pw"): String = runBlocking {
        auth.sendCode(email)
        auth.register(email, email.substringBefore('@'), password, server.lastCode(email)!!).data!!.token
    }

    fun signIn(email: String, password: String = "pw"): String = runBlocking { auth.loginByAccount(email, password).data!!.token }

    /** Lets the syncs that writes asked for run, then runs one full sync of its own. */
    fun settle(token: String) = runBlocking {
        // Waits past the delayed syncs that writes ask for (500 ms after a write, per SyncTest),
        // so they have begun before the flow is awaited.
        delay(600)
        SyncManager.syncingFlow().first { !it }
        SyncManager.sync(token)
        SyncManager.syncingFlow().first { !it }
    }

    /** Runs the main looper (viewModelScope) until [done] holds. */
    fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After
    fun signOut() = runBlocking {
        auth.logout(deleteLocalData = true)
        SyncPoller.stopPolling()
    }
}
