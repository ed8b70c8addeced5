/*
 * Renders the checklist editor, reading an optional checklist id and a template flag from the back
 * stack entry's arguments.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.dornezo.xianzhi.ui.screen.EditChecklistScreen

internal class EditChecklistRoute(override val controller: NavHostController) : AppRoute {
    @Composable
    override fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // An id of -1 is passed on as no id
        val id = backStackEntry.arguments?.getLong("checklistId")?.takeIf { it != -1L }
        // A missing flag or bundle means false.
        val startAsTemplate = backStackEntry.arguments?.getBoolean("startAsTemplate") ?: false
        EditChecklistScreen(navController = controller, checklistId = id, startAsTemplate = startAsTemplate)
    }
}
