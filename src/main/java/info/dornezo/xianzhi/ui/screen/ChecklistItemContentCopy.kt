package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.ChecklistItem
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute

class ChecklistItemContentCopy(private val items: List<Checklist>, private val navController: AppNavigator) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must be within items or this throws. The click handler captures this
        // checklist, so id 7 opens the detail route of checklist 7.
        val checklist = items[index]
        ChecklistItem(
            checklist = checklist,
            onClick = {
                navController.navigate(ChecklistDetailRoute(checklist.id))
            }
        )
    }
}
