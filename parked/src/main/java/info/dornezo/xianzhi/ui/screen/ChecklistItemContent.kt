package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import app.ui.components.ChecklistItem
import info.dornezo.xianzhi.data.model.Checklist
import app.nav.NavItem

class ChecklistItemContent(private val items: List<Checklist>, private val navController: NavController) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must be within items or this throws. The click handler captures this
        // checklist, so id 7 navigates to the detail route plus "/7".
        val checklist = items[index]
        ChecklistItem(
            checklist = checklist,
            onClick = {
                navController.navigate(NavItem.ChecklistDetail.route + "/${checklist.id}")
            }
        )
    }
}
