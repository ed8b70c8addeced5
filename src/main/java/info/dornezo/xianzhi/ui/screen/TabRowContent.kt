/*
 * Draws two tabs bound to one shared index: 0 is the list tab and 1 the template tab. A click
 * writes the tab's index, and both tabs' selected flags follow from it on recomposition.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TabRowContent(
    private val selectedTab: MutableState<Int>,
) {
    @Composable
    fun renderTabs() {
        Tab(
            selected = selectedTab.value == 0,
            onClick = remember { { selectFirstTab(selectedTab) } },
            text = TabLabels.listTabTitle(),
        )
        Tab(
            selected = selectedTab.value == 1,
            onClick = remember { { selectSecondTab(selectedTab) } },
            text = TabLabels.templateTabTitle(),
        )
    }

    private fun selectFirstTab(state: MutableState<Int>) {
        state.value = 0
    }

    private fun selectSecondTab(state: MutableState<Int>) {
        state.value = 1
    }
}
