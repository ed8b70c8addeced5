/*
 * Defines the navigation keys: screens without arguments as data objects, screens that need an id
 * or value as data classes, so keys with equal arguments compare equal.
 */
package info.dornezo.xianzhi.ui.navigation

import androidx.navigation3.runtime.NavKey
import info.dornezo.xianzhi.ui.screen.StatisticsType

// The app's Navigation3 destinations, one key per screen that AppNavigationHost shows.
data object HomeRoute : NavKey
data object PureTodosRoute : NavKey
data object ChecklistsRoute : NavKey
data object HabitsRoute : NavKey
data object SettingsRoute : NavKey
data object TagsRoute : NavKey
data object ProfileRoute : NavKey
data object SyncDetailRoute : NavKey
data object AboutRoute : NavKey
data object LoginRoute : NavKey
data object RegisterRoute : NavKey
data object InboxRoute : NavKey

/**
 * When only uuid is given, ownerUserId is 0; UserDayRoute has the same default.
 */
data class ChecklistDetailRoute(val uuid: Long, val ownerUserId: Long = 0L) : NavKey

/** uuid -1 opens the editor on a new checklist; mode true starts it as a template. */
data class EditChecklistRoute(val uuid: Long = -1L, val mode: Boolean = false) : NavKey

/**
 * EditPureTodoRoute and HabitDetailRoute each carry only a uid and no owner id.
 */
data class EditPureTodoRoute(val uid: Long) : NavKey

data class HabitDetailRoute(val uid: Long) : NavKey

data class StatisticsRoute(val mode: StatisticsType) : NavKey

/** date is "yyyy-MM-dd". */
data class UserDayRoute(val date: String, val ownerUserId: Long = 0L) : NavKey

data class TodoReorderRoute(val checklistUid: Long) : NavKey
