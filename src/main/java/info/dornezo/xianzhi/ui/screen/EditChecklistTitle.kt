/*
 * Picks the editor screen's title: the loaded checklist's name when editing and the state holds
 * one, otherwise a fixed label chosen by isEdit first, then isTemplate.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.dornezo.xianzhi.data.model.Checklist

class EditChecklistTitle(
    private val isEdit: Boolean,
    private val isTemplate: Boolean,
    private val currentChecklist: State<Checklist?>
) {
    @Composable
    fun composeTitle() {
        Text(
            if (isEdit && currentChecklist.value != null) {
                currentChecklist.value!!.name
            } else {
                // Editing with a checklist that is still null falls back here to the edit label.
                when {
                    isEdit -> "编辑清单"
                    isTemplate -> "新建模板"
                    else -> "新建清单"
                }
            }
        )
    }
}
