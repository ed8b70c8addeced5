package info.dornezo.xianzhi.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import info.dornezo.xianzhi.ui.navigation.AppNavigator

class BackButtonContent(
    private val navController: AppNavigator
) {
    private fun navigateBack(navController: AppNavigator) {
        // goBack returns false when there is nowhere to go back to, and that result is ignored
        // here.
        navController.goBack()
    }

    @Composable
    fun composeBackButton() {
        IconButton(
            onClick = { navigateBack(navController) },
            content = DialogButtonTexts.backIcon
        )
    }
}
