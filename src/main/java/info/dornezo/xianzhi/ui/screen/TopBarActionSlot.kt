/*
 * Supplies the done button for a top bar and the click logic behind it. TopBarActionSlot holds
 * state holders and flags handed in by its caller. TopBarAction remembers a click lambda that
 * forwards all of them to the companion's onSaveClick. That function checks the name, showing an
 * error through nameErrorShown if it is blank. Otherwise it hands off to onSaveClicked when a due
 * date is set, or to saveChecklist when none is. Only MutableState and SnapshotStateList
 * references are passed, so a click reads the current values, and any write is seen by every
 * composable reading the same holder.
 */
package info.dornezo.xianzhi.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/**
 * The fields are shared state holders, not snapshots of values. Reassigning a holder in the caller
 * needs a new instance of this class for the button to see it.
 */
class TopBarActionSlot(
    private val nameText: MutableState<String>,
    private val dueDateState: MutableState<Long?>,
    private val appPreferences: AppPreferences,
    private val isEdit: Boolean,
    private val viewModel: ChecklistViewModel,
    private val checklistId: Long?,
    private val descriptionState: MutableState<String>,
    private val context: Context,
    private val isTemplate: Boolean,
    private val calendarPermissionDialogState: MutableState<Boolean>,
    private val navController: AppNavigator,
    private val nameErrorShown: MutableState<Boolean>,
    private val tags: SnapshotStateList<Tag>,
    private val quickTodoItems: SnapshotStateList<QuickTodoItem>,
    private val pendingCalendarSaveState: MutableState<Boolean>,
    private val reminderFailedState: MutableState<Boolean>
) {
    /**
     * Declared on RowScope so the button can be placed only inside a Row-based slot, such as a top
     * app bar's actions.
     */
    @Composable
    fun RowScope.TopBarAction() {
        // The lambda is rebuilt only when one of the listed keys changes identity or value.
        // Because it captures holders rather than their contents, edits to the name or date still
        // reach it without a rebuild.
        val onSaveClick =
            remember(
                nameText,
                dueDateState,
                appPreferences,
                isEdit,
                viewModel,
                checklistId,
                descriptionState,
                context,
                isTemplate,
                calendarPermissionDialogState,
                navController
            ) {
                {
                    // The Companion qualifier makes this resolve to the companion function rather
                    // than the local val of the same name being initialised.
                    Companion.onSaveClick(
                        nameText,
                        nameErrorShown,
                        dueDateState,
                        appPreferences,
                        context,
                        isEdit,
                        viewModel,
                        checklistId,
                        tags,
                        isTemplate,
                        quickTodoItems,
                        navController,
                        descriptionState,
                        calendarPermissionDialogState,
                        pendingCalendarSaveState,
                        reminderFailedState
                    )
                }
            }

        // Tapping runs the whole save path. Nothing here disables the button, so repeated taps
        // each start it again.
        IconButton(onClick = onSaveClick) {
            // A fresh DoneIconContent is built on each recomposition. It carries only isEdit, so
            // this costs little.
            DoneIconContent(isEdit).IconContent()
        }
    }

    companion object {
        // Rejects a blank name; otherwise saves, taking the calendar path when a due date is set.
        private fun onSaveClick(
            nameText: MutableState<String>,
            nameErrorShown: MutableState<Boolean>,
            dueDateState: MutableState<Long?>,
            appPreferences: AppPreferences,
            context: Context,
            isEdit: Boolean,
            viewModel: ChecklistViewModel,
            checklistId: Long?,
            tags: SnapshotStateList<Tag>,
            isTemplate: Boolean,
            quickTodoItems: SnapshotStateList<QuickTodoItem>,
            navController: AppNavigator,
            descriptionState: MutableState<String>,
            calendarPermissionDialogState: MutableState<Boolean>,
            pendingCalendarSaveState: MutableState<Boolean>,
            reminderFailedState: MutableState<Boolean>
        ) {
            // isBlank is true for both "" and "   ". Either one raises the error flag and returns
            // before any save is attempted.
            if (nameText.value.isBlank()) {
                nameErrorShown.value = true
                return
            }
            // Cleared before saving so that an error shown by an earlier blank attempt goes away
            // once a valid name is submitted.
            nameErrorShown.value = false

            // Only this branch receives the preferences and the pending calendar save and reminder
            // failed flags. A checklist without a due date never touches them.
            if (dueDateState.value != null) {
                // Receives every input, including dueDateState, which is known to be non-null at
                // this point.
                onSaveClicked(
                    appPreferences,
                    context,
                    isEdit,
                    viewModel,
                    checklistId,
                    tags,
                    isTemplate,
                    quickTodoItems,
                    navController,
                    nameText,
                    descriptionState,
                    dueDateState,
                    calendarPermissionDialogState,
                    pendingCalendarSaveState,
                    reminderFailedState
                )
            } else {
                // dueDateState is still passed here even though its value is null on this path.
                saveChecklist(
                    isEdit,
                    viewModel,
                    checklistId,
                    tags,
                    context,
                    isTemplate,
                    quickTodoItems,
                    navController,
                    nameText,
                    descriptionState,
                    dueDateState,
                    calendarPermissionDialogState
                )
            }
        }
    }
}
