/*
 * Builds the top app bar actions: a button that sets the shared openMenu flag, a dropdown listing
 * every ChecklistSortOrder whose pick updates the view model and clears the flag, and a button
 * that sets openDialog. The state holders come from the caller, so setting them here is how the
 * bar signals the rest of the screen. The dialog button appears only on tab 0 when some checklist
 * is completed.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.font.FontWeight
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistSortOrder
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

@Composable
private fun SortOrderItemText(order: ChecklistSortOrder, currentOrder: ChecklistSortOrder) {
    Text(
        text = order.name,
        fontWeight = if (order == currentOrder) FontWeight.Bold else FontWeight.Normal,
    )
}

class TopAppBarContent(
    private val openMenu: MutableState<Boolean>,
    private val model: ChecklistViewModel,
    private val tab: MutableState<Int>,
    private val checklists: State<List<Checklist>>,
    private val openDialog: MutableState<Boolean>,
) {
    /**
     * Each helper takes the state holder as a parameter that shadows the field of the same name;
     * the callers below pass the field itself.
     */
    private fun openMenu(openMenu: MutableState<Boolean>) {
        openMenu.value = true
    }

    private fun closeMenu(openMenu: MutableState<Boolean>) {
        openMenu.value = false
    }

    fun openDialog(openDialog: MutableState<Boolean>) {
        openDialog.value = true
    }

    private fun selectSortOrder(
        model: ChecklistViewModel,
        order: ChecklistSortOrder,
        openMenu: MutableState<Boolean>,
    ) {
        model.updateSortOrder(order)
        openMenu.value = false
    }

    @Composable
    fun RowScope.TopAppBarActions() {
        IconButton(
            onClick = {
                openMenu(openMenu)
            },
            content = AppIcons.sortMenuButtonIcon(),
        )

        DropdownMenu(
            expanded = openMenu.value,
            onDismissRequest = { closeMenu(openMenu) },
        ) {
            // Read through collectAsState so the bold item follows sort order updates from the
            // model.
            val currentOrder = model.sortOrder.collectAsState().value

            ChecklistSortOrder.entries.forEach { order ->
                DropdownMenuItem(
                    text = { SortOrderItemText(order, currentOrder) },
                    onClick = { selectSortOrder(model, order, openMenu) },
                )
            }
        }

        // Only on the first tab, and only once at least one checklist is completed
        if (tab.value == 0 && checklists.value.any { it.isCompleted }) {
            IconButton(
                onClick = { openDialog(openDialog) },
                content = AppIcons.completedDialogButtonIcon(),
            )
        }
    }
}
