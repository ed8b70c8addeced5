/*
 * Renders the body of a dialog shown when a calendar reminder could not be created, telling the
 * user the checklist will still be saved without a reminder. Its single confirm button is pushed
 * right by a weighted spacer. The button calls the private companion dismissAndSave, which clears
 * reminderFailedState and then calls saveChecklist with the screen's state holders. The class only
 * stores those references, so every write lands in state owned by the caller.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/**
 * Has the same fields as CalendarPermissionContent except the permission launcher, preferences and
 * rationale flag. In their place, reminderFailedState is the one flag this dialog clears.
 */
class ReminderFailedContent(
    private val isEdit: Boolean,
    private val viewModel: ChecklistViewModel,
    private val checklistId: Long?,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val dueDateState: MutableState<Long?>,
    private val context: android.content.Context,
    private val isTemplate: Boolean,
    private val permissionDialogState: MutableState<Boolean>,
    private val navController: info.dornezo.xianzhi.ui.navigation.AppNavigator,
    private val reminderFailedState: MutableState<Boolean>,
    private val selectedTags: SnapshotStateList<Tag>,
    private val quickTodoItems: SnapshotStateList<QuickTodoItem>
) {

    /**
     * As a member extension on ColumnScope, this must be called inside a column scope with an
     * instance as receiver. The text and row are appended to the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The message says the schedule reminder cannot be created, and the checklist will be
        // saved but without a reminder.
        Text("无法创建日程提醒。清单将会保存，但不会添加提醒。")
        // The row uses Arrangement.Start, but the spacer's weight(1f) takes all the leftover
        // width, so the single button ends up at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Pushes the button to the end of the row
            Spacer(modifier = Modifier.weight(1f))
            // This is the dialog's only button, so its one choice leads to a save.
            TextButton(
                onClick = {
                    dismissAndSave(
                        reminderFailedState = reminderFailedState,
                        isEdit = isEdit,
                        viewModel = viewModel,
                        checklistId = checklistId,
                        selectedTags = selectedTags,
                        context = context,
                        isTemplate = isTemplate,
                        quickTodoItems = quickTodoItems,
                        navController = navController,
                        nameState = nameState,
                        descriptionState = descriptionState,
                        dueDateState = dueDateState,
                        permissionDialogState = permissionDialogState
                    )
                },
                content = DialogButtonTexts.confirmText()
            )
        }
    }

    companion object {
        /**
         * Takes the same arguments as the permission dialog's helpers and passes them unchanged to
         * saveChecklist.
         */
        private fun dismissAndSave(
            reminderFailedState: MutableState<Boolean>,
            isEdit: Boolean,
            viewModel: ChecklistViewModel,
            checklistId: Long?,
            selectedTags: SnapshotStateList<Tag>,
            context: android.content.Context,
            isTemplate: Boolean,
            quickTodoItems: SnapshotStateList<QuickTodoItem>,
            navController: info.dornezo.xianzhi.ui.navigation.AppNavigator,
            nameState: MutableState<String>,
            descriptionState: MutableState<String>,
            dueDateState: MutableState<Long?>,
            permissionDialogState: MutableState<Boolean>
        ) {
            // Passes reminderFailedState with false before saving, so the flag is already reset
            // when saveChecklist runs.
            reminderFailedState.value = false
            // Uses the same named-argument forwarding as the permission dialog.
            // permissionDialogState is passed on untouched even though this dialog never sets it.
            saveChecklist(
                isEdit = isEdit,
                viewModel = viewModel,
                checklistId = checklistId,
                selectedTags = selectedTags,
                context = context,
                isTemplate = isTemplate,
                quickTodoItems = quickTodoItems,
                navController = navController,
                nameState = nameState,
                descriptionState = descriptionState,
                dueDateState = dueDateState,
                permissionDialogState = permissionDialogState
            )
        }
    }
}
