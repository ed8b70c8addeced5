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
 * Dialog body shown when a calendar reminder could not be created. Its single confirm button
 * always ends in the same save used by the permission dialog, so there is no cancel path from
 * here.
 */
class ReminderFailedContent(
    private val reminderEnabled: Boolean,
    private val viewModel: ChecklistViewModel,
    private val dueDate: Long?,
    private val titleState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val dueDateState: MutableState<Long?>,
    private val context: android.content.Context,
    private val withTemplate: Boolean,
    private val permissionDialogState: MutableState<Boolean>,
    private val navController: info.dornezo.xianzhi.ui.navigation.AppNavigator,
    private val rationaleShownState: MutableState<Boolean>,
    private val selectedTags: SnapshotStateList<Tag>,
    private val quickTodoItems: SnapshotStateList<QuickTodoItem>
) {

    /**
     * The row uses Arrangement.Start, so right-alignment of the confirm button comes only from the
     * weighted spacer.
     */
    @Composable
    fun ColumnScope.Content() {
        Text("无法创建日程提醒。清单将会保存，但不会添加提醒。")
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Pushes the button to the end of the row
            Spacer(modifier = Modifier.weight(1f))
            TextButton(
                onClick = {
                    dismissAndSave(
                        rationaleShownState = rationaleShownState,
                        reminderEnabled = reminderEnabled,
                        viewModel = viewModel,
                        dueDate = dueDate,
                        selectedTags = selectedTags,
                        context = context,
                        withTemplate = withTemplate,
                        quickTodoItems = quickTodoItems,
                        navController = navController,
                        titleState = titleState,
                        noteState = noteState,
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
         * saveChecklistAndTemplate.
         */
        private fun dismissAndSave(
            rationaleShownState: MutableState<Boolean>,
            reminderEnabled: Boolean,
            viewModel: ChecklistViewModel,
            dueDate: Long?,
            selectedTags: SnapshotStateList<Tag>,
            context: android.content.Context,
            withTemplate: Boolean,
            quickTodoItems: SnapshotStateList<QuickTodoItem>,
            navController: info.dornezo.xianzhi.ui.navigation.AppNavigator,
            titleState: MutableState<String>,
            noteState: MutableState<String>,
            dueDateState: MutableState<Long?>,
            permissionDialogState: MutableState<Boolean>
        ) {
            // Passes rationaleShownState with false before saving, so the flag is already reset
            // when saveChecklistAndTemplate runs.
            rationaleShownState.value = false
            saveChecklistAndTemplate(
                reminderEnabled = reminderEnabled,
                viewModel = viewModel,
                dueDate = dueDate,
                selectedTags = selectedTags,
                context = context,
                withTemplate = withTemplate,
                quickTodoItems = quickTodoItems,
                navController = navController,
                titleState = titleState,
                noteState = noteState,
                dueDateState = dueDateState,
                permissionDialogState = permissionDialogState
            )
        }
    }
}
