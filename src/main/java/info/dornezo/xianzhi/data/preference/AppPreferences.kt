/*
 * Keeps app settings in one Preferences DataStore. Each setting is exposed as a Flow that maps a
 * missing key to a default. A blocking getter takes that Flow's first value, and a blocking setter
 * writes through edit. The bottom-bar tabs are stored as a string set, and every id in ALL_TABS
 * counts as active until the set is first written. The synchronous methods use runBlocking, so the
 * calling thread waits for DataStore to read or commit.
 */
package info.dornezo.xianzhi.data.preference

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import info.dornezo.xianzhi.data.model.ChecklistSortOrder
import info.dornezo.xianzhi.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * 应用偏好设置管理
 * 使用 DataStore 存储用户偏好设置
 */
class AppPreferences(private val context: Context) {

    companion object {
        const val DATA_STORE_NAME = "xianzhi_preferences"

        /**
         * Declared in the companion so every AppPreferences instance shares one DataStore for this
         * file name, since DataStore allows only one active instance per file in a process.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = DATA_STORE_NAME,
        )

        /** 隐私协议是否已同意 */
        private val PRIVACY_POLICY_ACCEPTED_KEY = booleanPreferencesKey("privacy_policy_accepted")

        /** 主题模式 */
        private val THEME_MODE_KEY = intPreferencesKey("theme_mode")

        /** 是否不再提示授权日历权限 */
        private val CALENDAR_PERMISSION_DONT_ASK_AGAIN_KEY =
            booleanPreferencesKey("calendar_permission_dont_ask_again")

        /** 行程排序方式 */
        private val CHECKLIST_SORT_ORDER_KEY = intPreferencesKey("checklist_sort_order")

        /** 底部栏启用的标签页 */
        private val ACTIVE_TABS_KEY = stringSetPreferencesKey("active_tabs")

        /** Tab ids in bottom-bar order; all are active until the user turns some off. */
        val ALL_TABS = listOf("home", "pureTodo", "checklists", "habits")
    }

    /** 启用的标签页的 Flow */
    fun observeActiveTabs(): Flow<Set<String>> = context.dataStore.data.map { preferences ->
        preferences[ACTIVE_TABS_KEY] ?: ALL_TABS.toSet()
    }

    /**
     * Returns the stored set, or all of ALL_TABS if it was never written.
     */
    fun getActiveTabs(): Set<String> = runBlocking { observeActiveTabs().first() }

    /** Turns one tab on or off; the last active tab stays on. */
    fun setTabActive(tab: String, active: Boolean) {
        // edit performs an atomic read-modify-write, so the toggle is computed from the latest
        // stored set and not from a cached copy.
        runBlocking {
            context.dataStore.edit { preferences ->
                val tabs = (preferences[ACTIVE_TABS_KEY] ?: ALL_TABS.toSet()).let { if (active) it + tab else it - tab }
                // A result that would leave no tab is not written. With {home} stored, turning
                // "home" off leaves {home} in place.
                if (tabs.isNotEmpty()) preferences[ACTIVE_TABS_KEY] = tabs
            }
        }
    }

    /** 隐私协议同意状态的 Flow */
    val privacyPolicyAcceptedFlow: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[PRIVACY_POLICY_ACCEPTED_KEY] ?: false
    }

    /** 设置隐私协议同意状态 */
    fun setPrivacyPolicyAccepted(accepted: Boolean) {
        runBlocking {
            context.dataStore.edit { preferences ->
                preferences[PRIVACY_POLICY_ACCEPTED_KEY] = accepted
            }
        }
    }

    /** 获取隐私协议同意状态 */
    fun isPrivacyPolicyAccepted(): Boolean {
        // Blocks until the first read and gives false when the key was never set.
        return runBlocking {
            privacyPolicyAcceptedFlow.first()
        }
    }

    /** 主题模式的 Flow */
    val themeModeFlow: Flow<ThemeMode> = context.dataStore.data.map { preferences ->
        val value = preferences[THEME_MODE_KEY] ?: ThemeMode.SYSTEM.value
        // Maps the stored int back to its ThemeMode, falling back to SYSTEM's value when the key
        // is absent. first throws if no entry has a matching value.
        ThemeMode.entries.first { it.value == value }
    }

    /** 设置主题模式 */
    fun setThemeMode(mode: ThemeMode) {
        runBlocking {
            context.dataStore.edit { preferences ->
                preferences[THEME_MODE_KEY] = mode.value
            }
        }
    }

    /** 获取主题模式 */
    fun getThemeMode(): ThemeMode {
        // Blocks the caller until the first emission of themeModeFlow.
        return runBlocking {
            themeModeFlow.first()
        }
    }

    /** 日历权限不再提示的 Flow */
    val calendarPermissionDontAskAgainFlow: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[CALENDAR_PERMISSION_DONT_ASK_AGAIN_KEY] ?: false
    }

    /** 设置日历权限不再提示 */
    fun setCalendarPermissionDontAskAgain(dontAskAgain: Boolean) {
        runBlocking {
            context.dataStore.edit { preferences ->
                preferences[CALENDAR_PERMISSION_DONT_ASK_AGAIN_KEY] = dontAskAgain
            }
        }
    }

    /** 获取日历权限不再提示状态 */
    fun isCalendarPermissionDontAskAgain(): Boolean {
        return runBlocking {
            calendarPermissionDontAskAgainFlow.first()
        }
    }

    /** 行程排序方式的 Flow */
    val checklistSortOrderFlow: Flow<ChecklistSortOrder> = context.dataStore.data.map { preferences ->
        val value = preferences[CHECKLIST_SORT_ORDER_KEY] ?: ChecklistSortOrder.BY_MODIFICATION_DATE_DESC.value
        // The int-to-enum conversion is left to ChecklistSortOrder.fromValue, after defaulting to
        // BY_MODIFICATION_DATE_DESC's value.
        ChecklistSortOrder.fromValue(value)
    }

    /** 设置行程排序方式 */
    fun setChecklistSortOrder(sortOrder: ChecklistSortOrder) {
        runBlocking {
            context.dataStore.edit { preferences ->
                preferences[CHECKLIST_SORT_ORDER_KEY] = sortOrder.value
            }
        }
    }

    /** 获取行程排序方式 */
    fun getChecklistSortOrder(): ChecklistSortOrder {
        // Blocks until the current sort order has been read.
        return runBlocking {
            checklistSortOrderFlow.first()
        }
    }
}
