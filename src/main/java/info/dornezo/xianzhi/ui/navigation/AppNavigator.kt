/*
 * Keeps one shared reference to the back stack; attach must run before navigate or goBack, which
 * otherwise do nothing.
 */
package info.dornezo.xianzhi.ui.navigation

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/** The app-wide handle on the Navigation3 back stack that rememberAppNavBackStack creates. */
object AppNavigator {
    var backStack: SnapshotStateList<NavKey>? = null
        private set

    fun attach(backStack: SnapshotStateList<NavKey>) {
        this.backStack = backStack
    }

    fun navigate(key: NavKey) {
        backStack?.add(key)
    }

    /** Pops the top entry while more than one is left; returns whether it did. */
    fun goBack(): Boolean {
        // A stack of [Home, Tags] pops Tags and returns true; [Home] alone is kept and returns
        // false, so the root entry is never removed.
        val stack = backStack ?: return false
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        return true
    }
}
