package info.dornezo.xianzhi.ui.screen

import androidx.navigation.NavController
import app.nav.NavItem
import info.dornezo.xianzhi.data.model.Checklist

/**
 * Being a () -> Unit, an instance can be passed directly as a click handler.
 */
class ChecklistClickAction(private val controller: NavController, private val checklist: Checklist) : () -> Unit {
    fun navigateToChecklist() {
        // Id 42 navigates to the detail route followed by "/42".
        controller.navigate(NavItem.ChecklistDetail.route + "/" + checklist.id)
    }

    override fun invoke() {
        navigateToChecklist()
    }
}
