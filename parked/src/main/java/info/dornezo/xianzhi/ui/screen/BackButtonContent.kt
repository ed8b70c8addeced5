package info.dornezo.xianzhi.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class BackButtonContent(
    private val navController: NavController
) {
    private fun navigateBack(navController: NavController) {
        // navigateUp returns false when there is nowhere to go back to, and that result is ignored
        // here.
        navController.navigateUp()
    }

    @Composable
    fun composeBackButton() {
        IconButton(
            onClick = { navigateBack(navController) },
            content = DialogButtonTexts.backIcon
        )
    }
}
