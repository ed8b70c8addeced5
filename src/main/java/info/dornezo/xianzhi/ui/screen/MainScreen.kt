/*
 * Lays out the main screen as a column, with the navigation host on top and the bottom bar below
 * it. The bar shows only while the back stack's top route is one of the registry's bottom-nav
 * routes. That choice is kept in a saved boolean state, which an effect rewrites whenever the top
 * route changes and which the layout reads on recomposition.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.recalculateWindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import app.nav.BottomNavRegistry
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.rememberAppNavBackStack

/**
 * 应用主界面
 *
 * 底部导航栏由 [BottomNavRegistry] 提供，仅在底部导航页面显示。
 */
@Composable
fun MainScreen() {
    val backStack = rememberAppNavBackStack()
    // rememberSaveable keeps the flag across recreation, and it starts true, so the bar is shown
    // until the first effect run.
    val showBottomBar = rememberSaveable { createShowBottomBarState() }

    // The last entry is the route on screen. It is null on an empty stack, and null matches no
    // registry route, so the bar hides.
    val currentRoute = backStack.lastOrNull()

    // Reruns only when the top of the back stack changes; the bar shows on tab roots and Settings.
    LaunchedEffect(currentRoute) {
        updateBottomBarVisibility(showBottomBar, currentRoute in BottomNavRegistry.items().map { it.route })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .recalculateWindowInsets(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the host all the height the bar does not take, which keeps the bar
        // pinned to the bottom.
        BottomNavRegistry.NavigationHost(
            backStack = backStack,
            onBack = { AppNavigator.goBack() },
            modifier = Modifier.weight(1f)
        )

        if (isBottomBarVisible(showBottomBar)) {
            BottomNavRegistry.BottomBar(
                backStack = backStack
            )
        }
    }
}

private fun createShowBottomBarState() = mutableStateOf(true)

private fun isBottomBarVisible(state: MutableState<Boolean>) = state.value

private fun setBottomBarVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun updateBottomBarVisibility(state: MutableState<Boolean>, visible: Boolean) {
    setBottomBarVisible(state, visible)
}

/**
 * 主界面预览
 */
@Preview
@Composable
private fun MainScreenPreview() {
    MainScreen()
}
