/*
 * Renders the body of a dialog that asks for calendar access before a schedule reminder is created
 * for a checklist. It offers three choices: allow, skip or decline for good. The class only holds
 * the screen's state holders and collaborators. Content hands them to the private companion
 * helpers, which do the work. Every button first clears rationaleShownState. Allow then launches
 * the WRITE_CALENDAR request. Skip and decline both call saveChecklist with the same twelve
 * arguments, and decline also stores a don't-ask-again preference and shows a toast. The allow
 * path does not save here, so anything after a grant depends on the launcher's result callback.
 */
package info.dornezo.xianzhi.ui.screen

import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/**
 * The MutableState and SnapshotStateList fields are references to state owned by the caller, so
 * writing rationaleShownState.value here recomposes whatever UI reads that state.
 */
class CalendarPermissionContent(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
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
    private val preferences: AppPreferences,
    private val rationaleShownState: MutableState<Boolean>,
    private val selectedTags: SnapshotStateList<Tag>,
    private val quickTodoItems: SnapshotStateList<QuickTodoItem>
) {

    /**
     * Content is a ColumnScope extension declared as a member, so it can only be called inside a
     * column scope with an instance as dispatch receiver, for example with(content) { Content() }.
     * Its children are added straight to the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The prompt says that creating a schedule reminder needs calendar permission, and asks
        // whether the app may access the calendar.
        Text("要创建日程提醒，需要获取日历权限。您是否允许此应用访问您的日历？")
        // Stacks the three full-width buttons top to bottom, 16dp below the prompt, in the order
        // allow, skip, decline.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Allow only starts the system permission request; it neither saves nor writes
            // permissionDialogState here.
            TextButton(
                onClick = { requestCalendarPermission(permissionLauncher, rationaleShownState) },
                modifier = Modifier.fillMaxWidth(),
                content = DialogButtonTexts.allowText()
            )
            // Skip saves while leaving the don't-ask-again preference as it was.
            TextButton(
                onClick = {
                    dismissAndSave(
                        rationaleShownState = rationaleShownState,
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
                modifier = Modifier.fillMaxWidth(),
                content = DialogButtonTexts.skipText()
            )
            // Decline does the same save as skip, but first records that the permission should not
            // be asked for again.
            TextButton(
                onClick = {
                    declineCalendarPermission(
                        preferences = preferences,
                        context = context,
                        rationaleShownState = rationaleShownState,
                        isEdit = isEdit,
                        viewModel = viewModel,
                        checklistId = checklistId,
                        selectedTags = selectedTags,
                        isTemplate = isTemplate,
                        quickTodoItems = quickTodoItems,
                        navController = navController,
                        nameState = nameState,
                        descriptionState = descriptionState,
                        dueDateState = dueDateState,
                        permissionDialogState = permissionDialogState
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                content = DialogButtonTexts.declineText()
            )
        }
    }

    companion object {
        /**
         * Clears the rationale flag, then asks the system for WRITE_CALENDAR. The granted or
         * denied Boolean arrives through the callback the launcher was registered with, not
         * through this method.
         */
        private fun requestCalendarPermission(
            permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
            rationaleShownState: MutableState<Boolean>
        ) {
            rationaleShownState.value = false
            permissionLauncher.launch(android.Manifest.permission.WRITE_CALENDAR)
        }

        private fun dismissAndSave(
            rationaleShownState: MutableState<Boolean>,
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
            // Cleared before saving so the flag is already false when saveChecklist
            // runs.
            rationaleShownState.value = false
            // Forwards every argument by name, unchanged. This helper never writes
            // permissionDialogState itself; it only passes it on.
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

        /**
         * On the decline path the order is: preference write, flag reset, save, toast.
         */
        private fun declineCalendarPermission(
            preferences: AppPreferences,
            context: android.content.Context,
            rationaleShownState: MutableState<Boolean>,
            isEdit: Boolean,
            viewModel: ChecklistViewModel,
            checklistId: Long?,
            selectedTags: SnapshotStateList<Tag>,
            isTemplate: Boolean,
            quickTodoItems: SnapshotStateList<QuickTodoItem>,
            navController: info.dornezo.xianzhi.ui.navigation.AppNavigator,
            nameState: MutableState<String>,
            descriptionState: MutableState<String>,
            dueDateState: MutableState<Long?>,
            permissionDialogState: MutableState<Boolean>
        ) {
            // Written before saving, so the choice is already stored even if saveChecklist throws.
            preferences.setCalendarPermissionDontAskAgain(true)
            rationaleShownState.value = false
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
            // The long toast says that not asking again has been set and that the permission can
            // be changed in system settings at any time. It appears only after saveChecklist
            // returns.
            Toast.makeText(
                context,
                "已设置不再询问日历权限。您可以在系统设置中随时更改此权限。",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
