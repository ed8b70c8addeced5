/*
 * Draws one full-width card inside a lazy list item, filled with the theme's primary container
 * colour. Tapping anywhere on the card navigates to ChecklistsRoute through the AppNavigator given
 * to the constructor. The checklists state is handed unchanged to ViewAllCardContent, which draws
 * the card's body.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistsRoute

import info.dornezo.xianzhi.data.model.Checklist

/**
 * 检查清单卡片项目组件
 */
internal class ChecklistCardItem(
    private val navController: AppNavigator,
    private val checklists: State<List<Checklist>>
) {
    /**
     * Works on the navigator passed in as an argument; the click handler passes the class's own
     * navController, so both refer to the same object.
     */
    private fun openChecklists(navController: AppNavigator) {
        navController.navigate(ChecklistsRoute)
    }

    @Composable
    fun ChecklistCard(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        with(scope) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                onClick = { openChecklists(navController) },
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            ) {
                // Inside the Card's content lambda, this is the card's ColumnScope, so
                // renderContent lays its children out in a column inside the card.
                ViewAllCardContent(checklists).renderContent(this)
            }
        }
    }
}
