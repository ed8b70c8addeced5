/*
 * Hosts the privacy screen as a navigation route: it reads the optional showButton flag from the
 * back-stack entry's arguments and passes it, with the route's own NavHostController, to
 * PrivacyScreen, which decides whether to show its checklist button.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import info.dornezo.xianzhi.ui.screen.PrivacyScreen

internal class PrivacyRoute(override val controller: NavHostController) : AppRoute {
    @Composable
    override fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Bundle.getBoolean returns false for a missing key, so the true fallback applies only
        // when there is no arguments bundle.
        val showButton = backStackEntry.arguments?.getBoolean("showButton") ?: true
        PrivacyScreen(navController = controller, showChecklistButton = showButton)
    }
}
