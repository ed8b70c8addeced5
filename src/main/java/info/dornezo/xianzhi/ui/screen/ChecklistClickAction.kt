/*
 * Wraps a navigator and one checklist as a no-argument function, so any place expecting a () ->
 * Unit callback can open that checklist's detail route when invoked.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute

class ChecklistClickAction(private val controller: AppNavigator, private val checklist: Checklist) : () -> Unit {
    fun navigateToChecklist() {
        // Id 42 opens the detail route of checklist 42.
        controller.navigate(ChecklistDetailRoute(checklist.id))
    }

    override fun invoke() {
        navigateToChecklist()
    }
}
