package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.nav.NavItem

/*
 * A collection of reusable navigation transitions
 */

/**
 * Horizontal slide transitions
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterSlideRight(): EnterTransition {
    // The 1000 is a fixed pixel offset, not a share of the width, so on layouts wider than 1000 px
    // the slide starts partly on screen. The other three horizontal helpers share this constant.
    return slideInHorizontally(animationSpec = tween(300)) { 1000 } + fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitSlideLeft(): ExitTransition {
    return slideOutHorizontally(animationSpec = tween(300)) { -1000 } + fadeOut(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.enterSlideLeft(): EnterTransition {
    return slideInHorizontally(animationSpec = tween(300)) { -1000 } + fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitSlideRight(): ExitTransition {
    return slideOutHorizontally(animationSpec = tween(300)) { 1000 } + fadeOut(animationSpec = tween(300))
}

/**
 * Vertical transitions
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterSlideUp(): EnterTransition {
    // The offset lambda receives the full height, so the screen starts exactly one screen below.
    // The -it variants start one screen above.
    return slideInVertically(animationSpec = tween(300)) { it } + fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitSlideDown(): ExitTransition {
    return slideOutVertically(animationSpec = tween(300)) { it } + fadeOut(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.enterSlideDown(): EnterTransition {
    return slideInVertically(animationSpec = tween(300)) { -it } + fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitSlideUp(): ExitTransition {
    return slideOutVertically(animationSpec = tween(300)) { -it } + fadeOut(animationSpec = tween(300))
}

/**
 * Fade transitions
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFade(): EnterTransition {
    return fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitFade(): ExitTransition {
    return fadeOut(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.enterFadeBack(): EnterTransition {
    return fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitFadeBack(): ExitTransition {
    return fadeOut(animationSpec = tween(300))
}

/**
 * Scale transitions
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterScaleDown(): EnterTransition {
    // Forward navigation grows in from 80% while the old screen grows out to 120%, which reads as
    // a zoom inward. The pop pair reverses both scales.
    return scaleIn(animationSpec = tween(300), initialScale = 0.8f) + fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitScaleUp(): ExitTransition {
    return scaleOut(animationSpec = tween(300), targetScale = 1.2f) + fadeOut(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.enterScaleUp(): EnterTransition {
    return scaleIn(animationSpec = tween(300), initialScale = 1.2f) + fadeIn(animationSpec = tween(300))
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.exitScaleDown(): ExitTransition {
    return scaleOut(animationSpec = tween(300), targetScale = 0.8f) + fadeOut(animationSpec = tween(300))
}

/**
 * Tab-specific transitions based on position in tab order
 */
fun NavGraphBuilder.addIndexedScreen(
    route: String,
    index: Int,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    // Each lambda captures this screen's fixed index. The other side's position is read from the
    // transition state when the animation starts.
    composable(
        route = route,
        enterTransition = { enterIndexed(index) },
        exitTransition = { exitIndexed(index) },
        popEnterTransition = { enterIndexedBack(index) },
        popExitTransition = { exitIndexedBack(index) },
        content = content
    )
}

// Enter transition - coming from the right or left depending on index difference
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterIndexed(index: Int): EnterTransition {
    // Get the current route from the initialState
    val currentRoute = initialState.destination.route

    // Find the current index based on the route
    val currentIndex = when(currentRoute) {
        // This route-to-position table is repeated in all four indexed functions. Its numbers must
        // follow the tab order and match the index passed to addIndexedScreen, so any change must
        // be made in all four copies.
        NavItem.Home.route -> 0
        NavItem.Checklists.route -> 1
        NavItem.Tags.route -> 2
        NavItem.Settings.route -> 3
        else -> -1
    }

    // Any route outside the four tabs, including a null route, lands here, so a transition
    // involving a non-tab screen fades instead of sliding.
    if (currentIndex == -1) {
        // Default to fade if we can't determine
        return fadeIn(animationSpec = tween(300))
    }

    // The offset lambda receives the full width, so it / 2 starts half a screen away, e.g. 540 px
    // on a 1080 px wide layout. The 150 ms fade ends halfway through the 300 ms slide. An index
    // equal to currentIndex falls to the last branch.
    return if (index == 0) {
        // Home is always leftmost
        slideInHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeIn(animationSpec = tween(150))
    } else if (index > currentIndex) {
        // Coming from the right
        slideInHorizontally(animationSpec = tween(300)) { it / 2 } + fadeIn(animationSpec = tween(150))
    } else {
        // Coming from the left
        slideInHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeIn(animationSpec = tween(150))
    }
}

// Exit transition - going to the right or left depending on index difference
fun AnimatedContentTransitionScope<NavBackStackEntry>.exitIndexed(index: Int): ExitTransition {
    // Get the target route we're navigating to
    val targetRoute = targetState.destination.route

    // Find the target index based on the route
    val targetIndex = when(targetRoute) {
        NavItem.Home.route -> 0
        NavItem.Checklists.route -> 1
        NavItem.Tags.route -> 2
        NavItem.Settings.route -> 3
        else -> -1
    }

    if (targetIndex == -1) {
        // Default to fade if we can't determine
        return fadeOut(animationSpec = tween(300))
    }

    // Direction comes from comparing this screen's own index with the destination's. Home takes
    // the negative offset whatever the destination.
    return if (index == 0) {
        // Home is always leftmost
        slideOutHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeOut(animationSpec = tween(150))
    } else if (targetIndex > index) {
        // Going to the right
        slideOutHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeOut(animationSpec = tween(150))
    } else {
        // Going to the left
        slideOutHorizontally(animationSpec = tween(300)) { it / 2 } + fadeOut(animationSpec = tween(150))
    }
}

// Pop enter transition - coming from the left or right depending on index difference
fun AnimatedContentTransitionScope<NavBackStackEntry>.enterIndexedBack(index: Int): EnterTransition {
    // Get the current route from the initialState
    val currentRoute = initialState.destination.route

    // Find the current index based on the route
    val currentIndex = when(currentRoute) {
        NavItem.Home.route -> 0
        NavItem.Checklists.route -> 1
        NavItem.Tags.route -> 2
        NavItem.Settings.route -> 3
        else -> -1
    }

    if (currentIndex == -1) {
        // Default to fade if we can't determine
        return fadeIn(animationSpec = tween(300))
    }

    // Here the test is index < currentIndex, the reverse of enterIndexed, so a lower own index
    // gives the positive offset.
    return if (index == 0) {
        // Home is always leftmost
        slideInHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeIn(animationSpec = tween(150))
    } else if (index < currentIndex) {
        // Coming from the right
        slideInHorizontally(animationSpec = tween(300)) { it / 2 } + fadeIn(animationSpec = tween(150))
    } else {
        // Coming from the left
        slideInHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeIn(animationSpec = tween(150))
    }
}

// Pop exit transition - going to the left or right depending on index difference
fun AnimatedContentTransitionScope<NavBackStackEntry>.exitIndexedBack(index: Int): ExitTransition {
    // Get the target route from targetState (the previous screen we're going back to)
    val targetRoute = targetState.destination.route

    // Find the target index based on the route
    val targetIndex = when(targetRoute) {
        NavItem.Home.route -> 0
        NavItem.Checklists.route -> 1
        NavItem.Tags.route -> 2
        NavItem.Settings.route -> 3
        else -> -1
    }

    if (targetIndex == -1) {
        // Default to fade if we can't determine
        return fadeOut(animationSpec = tween(300))
    }

    // targetState is the screen being returned to, so this branch keys on the destination's
    // position, while exitIndexed tests this screen's own index for Home.
    return if (targetIndex == 0) {
        // If we're going back to Home, always slide right
        slideOutHorizontally(animationSpec = tween(300)) { it / 2 } + fadeOut(animationSpec = tween(150))
    } else if (targetIndex < index) {
        // Exiting to the left
        slideOutHorizontally(animationSpec = tween(300)) { -it / 2 } + fadeOut(animationSpec = tween(150))
    } else {
        // Exiting to the right
        slideOutHorizontally(animationSpec = tween(300)) { it / 2 } + fadeOut(animationSpec = tween(150))
    }
}

/**
 * Create a route with a slide-in from right animation
 */
fun NavGraphBuilder.addSlideScreen(
    route: String,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    composable(
        route = route,
        enterTransition = { enterSlideRight() },
        exitTransition = { exitSlideLeft() },
        popEnterTransition = { enterSlideLeft() },
        popExitTransition = { exitSlideRight() },
        content = content
    )
}

/**
 * Create a route with a fade animation
 */
fun NavGraphBuilder.addFadeScreen(
    route: String,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    composable(
        route = route,
        enterTransition = { enterFade() },
        exitTransition = { exitFade() },
        popEnterTransition = { enterFadeBack() },
        popExitTransition = { exitFadeBack() },
        content = content
    )
}

/**
 * Create a route with a slide-up animation
 */
fun NavGraphBuilder.addVerticalScreen(
    route: String,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    // A screen pushed over this one moves it up and off the top. Popping slides it down off the
    // bottom.
    composable(
        route = route,
        enterTransition = { enterSlideUp() },
        exitTransition = { exitSlideUp() },
        popEnterTransition = { enterSlideDown() },
        popExitTransition = { exitSlideDown() },
        content = content
    )
}

/**
 * Create a route with a scale animation
 */
fun NavGraphBuilder.addScaleScreen(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    // arguments defaults to empty, so routes without placeholders need not pass it.
    composable(
        route = route,
        arguments = arguments,
        enterTransition = { enterScaleDown() },
        exitTransition = { exitScaleUp() },
        popEnterTransition = { enterScaleUp() },
        popExitTransition = { exitScaleDown() },
        content = content
    )
}
