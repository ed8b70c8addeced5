/*
 * Holds authentication screen state for email or account login, registration, verification-code
 * sending, logout and account deletion, exposing read-only StateFlows backed by private mutable
 * ones. Each action first checks for blank input and, if any is found, only sets a message and
 * returns without touching loading. Otherwise it launches in viewModelScope, sets loading around
 * the repository call and then publishes the result message. Successful logins and registration
 * set success, which stays true until clearSuccess is called; message likewise persists until
 * clearMessage.
 */
package info.dornezo.xianzhi.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.dornezo.xianzhi.data.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AuthRepository(application)

    /**
     * Mirrors the repository flows. Collection stays active for 5 seconds after the last
     * subscriber leaves, and the values read false and null until the repository emits.
     */
    val loggedIn = repository.loggedInFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val user = repository.userFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val mutableLoading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = mutableLoading

    private val mutableMessage = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = mutableMessage

    /**
     * Seconds left before another code may be requested; 0 means no countdown is running.
     */
    private val mutableCountdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = mutableCountdown

    private val mutableSuccess = MutableStateFlow(false)
    val success: StateFlow<Boolean> = mutableSuccess

    fun loginByEmail(email: String, code: String) {
        if (email.isBlank() || code.isBlank()) {
            mutableMessage.value = "请填写邮箱和验证码"
            return
        }
        viewModelScope.launch {
            mutableLoading.value = true
            // A non-numeric code such as "12a" becomes 0, so the repository receives 0 instead of
            // this call failing here.
            val result = repository.loginByEmail(email, code.toIntOrNull() ?: 0)
            mutableLoading.value = false
            mutableMessage.value = result.message
            if (result.isSuccess) mutableSuccess.value = true
        }
    }

    fun loginByAccount(account: String, password: String) {
        if (account.isBlank() || password.isBlank()) {
            mutableMessage.value = "请填写账号和密码"
            return
        }
        viewModelScope.launch {
            mutableLoading.value = true
            val result = repository.loginByAccount(account, password)
            mutableLoading.value = false
            mutableMessage.value = result.message
            if (result.isSuccess) mutableSuccess.value = true
        }
    }

    fun sendCode(email: String) {
        if (email.isBlank()) {
            mutableMessage.value = "请输入邮箱"
            return
        }
        viewModelScope.launch {
            mutableLoading.value = true
            val result = repository.sendCode(email)
            mutableLoading.value = false
            mutableMessage.value = result.message
            // The countdown starts only after a successful send, so a failed request leaves
            // resending available.
            if (result.isSuccess) startCountdown()
        }
    }

    /**
     * Sets the value to 60 and lowers it by one each second until it reaches 0, so three seconds
     * after the start it reads 57.
     */
    private fun startCountdown() {
        viewModelScope.launch {
            mutableCountdown.value = 60
            while (mutableCountdown.value > 0) {
                delay(1_000)
                mutableCountdown.value = mutableCountdown.value - 1
            }
        }
    }

    fun register(email: String, name: String, password: String, code: String) {
        if (email.isBlank() || name.isBlank() || password.isBlank() || code.isBlank()) {
            mutableMessage.value = "请填写完整信息"
            return
        }
        viewModelScope.launch {
            mutableLoading.value = true
            // A non-numeric code is converted to 0, as in loginByEmail.
            val result = repository.register(email, name, password, code.toIntOrNull() ?: 0)
            mutableLoading.value = false
            mutableMessage.value = result.message
            if (result.isSuccess) mutableSuccess.value = true
        }
    }

    /**
     * deleteLocalData is passed through to the repository. The message is fixed and success is
     * left unchanged.
     */
    fun logout(deleteLocalData: Boolean = false) {
        viewModelScope.launch {
            mutableLoading.value = true
            repository.logout(deleteLocalData)
            mutableLoading.value = false
            mutableMessage.value = "已退出登录"
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            mutableLoading.value = true
            val result = repository.deleteAccount()
            mutableLoading.value = false
            // Unlike the login calls, a successful result here does not set success; only the
            // message is published.
            mutableMessage.value = result.message
        }
    }

    /**
     * The UI calls this after handling success, since success otherwise stays true.
     */
    fun clearSuccess() {
        mutableSuccess.value = false
    }

    fun clearMessage() {
        mutableMessage.value = null
    }
}
