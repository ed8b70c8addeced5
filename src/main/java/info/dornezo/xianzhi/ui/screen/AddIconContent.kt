/*
 * Shows the add icon, giving it one of two content descriptions depending on whether the shared
 * tab state is 0 or any other value.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AddIconContent(
    private val tab: MutableState<Int>,
) {
    @Composable
    fun AddIcon() {
        // Reading tab.value here makes the description follow tab changes on recomposition.
        val contentDescription = if (tab.value == 0) {
            "添加清单"
        } else {
            "添加模板"
        }

        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = contentDescription,
        )
    }
}
