/*
 * Builds the body of a dialog saying that a calendar reminder could not be created and that the
 * checklist will be saved without it. It has one confirm button. Pressing it sets
 * permissionDeniedState to false and then passes the whole form state to saveChecklist. The
 * constructor exists to carry everything that saveChecklist needs, so this content can sit in a
 * dialog without reaching back into the screen.
 */
package info.dornezo.xianzhi.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/** 构建弹出窗口内容，在日历权限被拒绝时提示用户并保存清单 */
class ReminderErrorDialogContent(
    private val isEdit: Boolean,
    private val viewModel: ChecklistViewModel,
    private val checklistId: Long?,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val dueDateState: MutableState<Long?>,
    private val context: Context,
    private val isTemplate: Boolean,
    private val permissionDialogState: MutableState<Boolean>,
    private val navController: AppNavigator,
    private val permissionDeniedState: MutableState<Boolean>,
    private val tags: SnapshotStateList<Tag>,
    private val items: SnapshotStateList<QuickTodoItem>
) {

    /**
     * The helper takes every value as a parameter instead of reading the instance fields, so it
     * can be called with any dialog flag and form state.
     */
    private companion object {
        /** 关闭对话框，然后保存清单 */
        private fun dismissAndSave(
            state: MutableState<Boolean>,
            isEdit: Boolean,
            viewModel: ChecklistViewModel,
            checklistId: Long?,
            tags: SnapshotStateList<Tag>,
            context: Context,
            isTemplate: Boolean,
            items: SnapshotStateList<QuickTodoItem>,
            navController: AppNavigator,
            nameState: MutableState<String>,
            descriptionState: MutableState<String>,
            dueDateState: MutableState<Long?>,
            permissionDialogState: MutableState<Boolean>
        ) {
            // The dialog flag is cleared before saving. Here state is the flag supplied by the
            // caller, while permissionDialogState is a separate flag passed on to saveChecklist as
            // is.
            state.value = false
            saveChecklist(
                isEdit, viewModel, checklistId, tags, context, isTemplate, items,
                navController, nameState, descriptionState, dueDateState, permissionDialogState
            )
        }
    }

    @Composable
    fun ColumnScope.content() {
        Text(
            text = "无法创建日程提醒，权限被拒绝。" +
                    "清单将会保存，但不会添加提醒。"
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted spacer takes all free width, which pushes the single button to the
            // right end despite Arrangement.Start.
            Spacer(modifier = Modifier.weight(1f))

            // The only button shown both closes the dialog and saves, passing
            // permissionDeniedState as the flag to clear.
            TextButton(onClick = {
                dismissAndSave(
                    permissionDeniedState, isEdit, viewModel, checklistId, tags,
                    context,
                    isTemplate, items, navController, nameState, descriptionState,
                    dueDateState, permissionDialogState
                )
            },
                content = DialogButtonTexts.confirm())
        }
    }
}
