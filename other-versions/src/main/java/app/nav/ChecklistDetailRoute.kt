/*
 * Renders the checklist detail screen, passing the shared controller and an id read from the back
 * stack entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.dornezo.xianzhi.ui.screen.ChecklistDetailScreen

internal class ChecklistDetailRoute(override val controller: NavHostController) : AppRoute {
    @Composable
    override fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The id arrives as text; absent or unparseable values such as "abc" become 0.
        val id = backStackEntry.arguments?.getString("checklistId")?.toLongOrNull() ?: 0L
        ChecklistDetailScreen(controller = controller, checklistId = id)
    }

}
