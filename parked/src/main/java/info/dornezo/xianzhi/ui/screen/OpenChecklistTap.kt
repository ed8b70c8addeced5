package info.dornezo.xianzhi.ui.screen

import androidx.navigation.NavController
import info.dornezo.xianzhi.data.model.Checklist
import app.nav.NavItem

class OpenChecklistTap(private val navController: NavController, private val checklist: Checklist) {
    fun navigateToDetail() {
        // The detail route gets "/" and the checklist id appended; id 7 appends "/7".
        navController.navigate(NavItem.ChecklistDetail.route + "/${checklist.id}")
    }
}
