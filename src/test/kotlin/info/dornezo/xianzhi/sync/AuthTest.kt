/*
 * Walks one account through its life using AuthViewModel and the ServerTest server: send a code,
 * register with it, sign in by account and by email, sign out, then delete the account. Each step
 * checks the view model's message, success and countdown state, together with the auth client's
 * stored token and user. The settled helper waits until a request has finished with a message and
 * then clears it, so each step starts from an empty message.
 */
package info.dornezo.xianzhi.sync

import info.dornezo.xianzhi.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest : ServerTest() {

    private fun AuthViewModel.settled(): String? {
        // Waits, through awaitMain, for loading to be off and a message to be set.
        awaitMain { !loading.value && message.value != null }
        // Returns the message and then clears it, so the next wait cannot match a leftover.
        return message.value.also { clearMessage() }
    }

    @Test
    fun registerWithASentCodeThenSignInBothWaysAndLeave() {
        val vm = AuthViewModel(app)
        val email = newEmail()
        vm.sendCode(email)
        vm.settled()
        // Sending a code starts the countdown at 60.
        assertEquals(60, vm.countdown.value)
        // Reads the code the server last issued for this email.
        val code = server.lastCode(email)!!
        vm.register(email, "amy", "secret", code.toString())
        vm.settled()
        assertTrue(vm.success.value)
        // Registration leaves the client signed in: both the fetched user and the user flow carry
        // the new email.
        assertEquals(email, runBlocking { auth.fetchUser() }.data!!.email)
        assertEquals(email, runBlocking { auth.userFlow.first() }!!.email)

        // Success is reset so the failures below are checked on their own.
        vm.clearSuccess()
        vm.loginByAccount("amy", "wrong")
        assertEquals("密码错误", vm.settled())
        vm.loginByEmail(email, code.toString()) // a code serves once
        assertEquals("验证码错误", vm.settled())
        assertFalse(vm.success.value)

        vm.sendCode(email)
        vm.settled()
        vm.loginByEmail(email, server.lastCode(email).toString())
        vm.settled()
        assertTrue(vm.success.value)
        vm.clearSuccess()
        // Account sign-in also accepts the email in place of the user name.
        vm.loginByAccount(email, "secret")
        vm.settled()
        assertTrue(vm.success.value)

        vm.logout()
        assertEquals("已退出登录", vm.settled())
        // Logout empties the stored token, and fetching the user then fails.
        assertEquals("", runBlocking { auth.getToken() })
        assertFalse(runBlocking { auth.fetchUser() }.isSuccess)

        vm.loginByAccount(email, "secret")
        vm.settled()
        vm.deleteAccount()
        vm.settled()
        // Deleting the account also signs out.
        assertEquals("", runBlocking { auth.getToken() })
        vm.loginByAccount(email, "secret")
        // The deleted account can no longer sign in.
        assertEquals("用户不存在", vm.settled())
    }
}
