/*
 * Tab selection lives in the shared tabState integer, where 0 means the list tab and 1 the
 * template tab; clicking a tab writes its number back.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChecklistTabsContent(private val tabState: MutableState<Int>) {
    @Composable
    fun renderTabs() {
        // This tab is selected only when the state holds exactly 0, so a value such as 2 leaves
        // both tabs unselected.
        Tab(
            selected = tabState.value == 0,
            onClick = { selectListTab(tabState) },
            text = ChecklistTabLabels.listTabContent
        )
        Tab(
            selected = tabState.value == 1,
            onClick = { selectTemplateTab(tabState) },
            text = ChecklistTabLabels.templateTabContent
        )
    }

    private fun selectListTab(state: MutableState<Int>) {
        state.value = 0
    }

    private fun selectTemplateTab(state: MutableState<Int>) {
        state.value = 1
    }
}
