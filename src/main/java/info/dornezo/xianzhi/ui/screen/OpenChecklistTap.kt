package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute

class OpenChecklistTap(private val navController: AppNavigator, private val checklist: Checklist) {
    fun navigateToDetail() {
        // The detail route carries the checklist id; id 7 opens checklist 7.
        navController.navigate(ChecklistDetailRoute(checklist.id))
    }
}
