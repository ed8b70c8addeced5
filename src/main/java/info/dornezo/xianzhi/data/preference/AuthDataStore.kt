package info.dornezo.xianzhi.data.preference

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The sign-in store of AuthRepository (token and user). A file of its own: AuthRepository's logout
 * clears every key, which must not reach the app settings in AppPreferences' "xianzhi_preferences".
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_preferences")
