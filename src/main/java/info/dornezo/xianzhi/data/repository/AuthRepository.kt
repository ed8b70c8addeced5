/*
 * Wraps the authentication calls in `AuthApi`, stores the login token and user profile in
 * DataStore preferences, and clears local LitePal data when the session ends. Login and register
 * save the response only when the call succeeds and carries data. Any exception thrown by these
 * calls is turned into a `ResultData` with code 500 instead of being rethrown. `tokenFlow` feeds
 * `loggedInFlow` and `getToken`, while `userFlow` rebuilds the profile from the same stored keys.
 * Logout always clears the stored session and local data, whether or not the server call fails.
 */
package info.dornezo.xianzhi.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import info.dornezo.xianzhi.XianZhiApp
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.LoginResponse
import info.dornezo.xianzhi.data.model.ResultData
import info.dornezo.xianzhi.data.model.SyncQueue
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoTag
import info.dornezo.xianzhi.data.model.UserResponse
import info.dornezo.xianzhi.data.network.AuthApi
import info.dornezo.xianzhi.data.sync.SyncPoller
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.litepal.LitePal
import info.dornezo.xianzhi.data.preference.dataStore

/**
 * 认证仓库 —— Token 和用户信息存储在 DataStore
 */
class AuthRepository(private val context: Context) {

    /** 按邮箱发送验证码 */
    suspend fun sendCode(email: String): ResultData<Unit> =
        try { AuthApi.sendCode(email) }
        catch (e: Exception) { ResultData(500, message = e.message ?: "网络请求失败") }

    // ========== 登录（邮箱+验证码） ==========
    suspend fun loginByEmail(email: String, code: Int): ResultData<LoginResponse> {
        // A failed or data-less response skips `saveLogin`, so whatever session was stored before
        // stays in place. An exception without a message becomes code 500 with the generic
        // network-failure text.
        try {
            val result = AuthApi.loginByEmail(email, code)
            if (result.isSuccess && result.data != null) saveLogin(result.data)
            return result
        } catch (e: Exception) {
            return ResultData(500, message = e.message ?: "网络请求失败")
        }
    }

    // ========== 登录（账号+密码） ==========
    suspend fun loginByAccount(account: String, password: String): ResultData<LoginResponse> {
        // Follows the same success, save and exception rules as `loginByEmail`.
        try {
            val result = AuthApi.loginByAccount(account, password)
            if (result.isSuccess && result.data != null) saveLogin(result.data)
            return result
        } catch (e: Exception) {
            return ResultData(500, message = e.message ?: "网络请求失败")
        }
    }

    // ========== 注册 ==========
    suspend fun register(email: String, name: String, password: String, code: Int): ResultData<LoginResponse> {
        // A successful registration stores the returned token and user right away, so the caller
        // is logged in without a separate login call.
        try {
            val result = AuthApi.register(email, name, password, code)
            if (result.isSuccess && result.data != null) saveLogin(result.data)
            return result
        } catch (e: Exception) {
            return ResultData(500, message = e.message ?: "网络请求失败")
        }
    }

    // ========== 退出登录 ==========
    suspend fun logout(deleteLocalData: Boolean = false): ResultData<Unit> {
        // The server call is skipped when no token is stored. If it throws, the catch branch still
        // clears the session and local data. Both branches report 200, so logout never shows a
        // failure to the caller.
        return try {
            val token = getToken()
            if (token.isNotBlank()) AuthApi.logout(token)
            clearLogin()
            // `deleteLocalData = false` maps to `syncedOnly = true`, so by default rows without a
            // `serverId` survive logout.
            clearLocalData(syncedOnly = !deleteLocalData)
            ResultData(200, message = "已退出登录")
        } catch (e: Exception) {
            clearLogin()
            clearLocalData(syncedOnly = !deleteLocalData)
            ResultData(200, message = "已退出登录")
        }
    }

    // ========== 注销账号 ==========
    suspend fun deleteAccount(): ResultData<Unit> {
        // The local session and all local data are cleared only when the server reports success. A
        // failure code or an exception leaves the token and data untouched.
        return try {
            val token = getToken()
            val result = AuthApi.deleteAccount(token)
            if (result.isSuccess) {
                clearLogin()
                clearLocalData(syncedOnly = false)
            }
            result
        } catch (e: Exception) {
            ResultData(500, message = e.message ?: "网络请求失败")
        }
    }

    // ========== 获取用户信息 ==========
    suspend fun fetchUser(): ResultData<UserResponse> {
        return try {
            val token = getToken()
            AuthApi.getUser(token)
        } catch (e: Exception) {
            ResultData(500, message = e.message ?: "网络请求失败")
        }
    }

    // ========== Token 管理 ==========
    val tokenFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[TOKEN_KEY] ?: ""
    }

    /**
     * A missing key maps to "" in `tokenFlow`, so an unsaved or cleared token reads as logged out.
     */
    val loggedInFlow: Flow<Boolean> = tokenFlow.map { it.isNotBlank() }

    /**
     * `first()` takes one snapshot of the preferences and returns "" if no token was ever saved.
     */
    suspend fun getToken(): String = tokenFlow.first()

    /** 获取用户信息 Flow */
    val userFlow: Flow<UserResponse?> = context.dataStore.data.map { prefs ->
        val id = prefs[USER_ID_KEY]?.toLongOrNull()
        // A profile exists only when the stored id parses as a `Long`. For example, "42" yields a
        // `UserResponse` with id 42, while a missing key or "abc" yields null. Missing name, email
        // or avatar fall back to "".
        if (id != null) UserResponse(id, prefs[USER_NAME_KEY] ?: "", prefs[USER_EMAIL_KEY] ?: "", prefs[USER_AVATAR_KEY] ?: "") else null
    }

    private suspend fun saveLogin(loginResponse: LoginResponse) {
        // All five keys are written in one `edit` transaction, so collectors never see a new token
        // paired with the old user.
        context.dataStore.edit { prefs ->
            prefs[TOKEN_KEY] = loginResponse.token
            prefs[USER_ID_KEY] = loginResponse.user.id.toString()
            prefs[USER_NAME_KEY] = loginResponse.user.name
            prefs[USER_EMAIL_KEY] = loginResponse.user.email
            prefs[USER_AVATAR_KEY] = loginResponse.user.avatar
        }
    }

    private suspend fun clearLogin() {
        // This clears the whole preferences store, including any keys other than the five auth
        // keys kept in the same DataStore.
        context.dataStore.edit { it.clear() }
    }

    /**
     * 清空本地数据
     * @param syncedOnly true=仅删除已同步（带 serverId）的数据，保留未同步的本地数据；false=删除所有
     */
    fun clearLocalData(syncedOnly: Boolean) {
        // 停止轮询
        SyncPoller.stopPolling()

        // 清空同步队列（所有模式下都清）
        LitePal.deleteAll(SyncQueue::class.java)

        // 删除实体数据
        val prefix = if (syncedOnly) {
            // This array is spread as the condition arguments of `deleteAll`. The empty array
            // passes no condition, so every row of each table is deleted.
            arrayOf("serverId IS NOT NULL")
        } else {
            emptyArray()
        }
        LitePal.deleteAll(Todo::class.java, *prefix)
        LitePal.deleteAll(Checklist::class.java, *prefix)
        LitePal.deleteAll(Habit::class.java, *prefix)
        LitePal.deleteAll(HabitRecord::class.java, *prefix)
        LitePal.deleteAll(Tag::class.java, *prefix)
        LitePal.deleteAll(InboxItem::class.java, *prefix)

        // 关联表仅在全部删除时清空
        if (!syncedOnly) {
            // In synced-only mode these join tables are left untouched, including rows that
            // reference entities deleted above.
            LitePal.deleteAll(ChecklistTag::class.java)
            LitePal.deleteAll(TodoTag::class.java)
            LitePal.deleteAll(HabitTag::class.java)
        }

        // 重置同步时间与时钟偏移
        XianZhiApp.instance
            .getSharedPreferences("sync_prefs", android.content.Context.MODE_PRIVATE)
            .edit()
            .putLong("lastSyncTime", 0L)
            .putLong("syncClockOffset", 0L)
            .apply()
    }

    // ========== DataStore key 常量 ==========
    companion object {
        /**
         * Every value is stored as a string. The user id is written as its decimal `toString()`
         * and parsed back with `toLongOrNull` in `userFlow`.
         */
        private val TOKEN_KEY = stringPreferencesKey("auth_token")
        private val USER_ID_KEY = stringPreferencesKey("auth_user_id")
        private val USER_NAME_KEY = stringPreferencesKey("auth_user_name")
        private val USER_EMAIL_KEY = stringPreferencesKey("auth_user_email")
        private val USER_AVATAR_KEY = stringPreferencesKey("auth_user_avatar")
    }
}
