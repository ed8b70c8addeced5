/*
 * Edits or creates a checklist or template and saves it, adding a calendar reminder first when a
 * due date is set. Every field lives in remembered MutableState or snapshot lists, and the same
 * holders are passed to top-level functions such as onSaveClicked and saveChecklist and to the
 * dialog content classes, which write back into them. onSaveClicked may open the permission
 * question or the reminder failure notice, and each of those flows ends in saveChecklist, which
 * writes through ChecklistViewModel and pops the back stack. The permission launcher reruns the
 * same save once the system answers.
 */
package info.dornezo.xianzhi.ui.screen

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.data.repository.TodoRepository
import app.date.formatTime
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.preference.AppPreferences
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 清单编辑页：名称、描述、截止日期、标签和快速待办。checklistId 为 null 时新建（isTemplate 为 true
 * 时新建模板，新清单可从模板开始），否则编辑该清单。保存后返回上一页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditChecklistScreen(
    checklistId: Long?,
    isTemplate: Boolean,
    viewModel: ChecklistViewModel = viewModel(),
    todoViewModel: TodoViewModel = viewModel(),
    tagViewModel: TagViewModel = viewModel()
) {
    val context = LocalContext.current
    // Built from the application context and remembered, so it is not recreated on recomposition
    // and holds no reference to the activity.
    val appPreferences = remember { AppPreferences(context.applicationContext) }
    val isEdit = checklistId != null
    // The holders themselves, not their values, are handed to onSaveClicked, saveChecklist and the
    // dialog content classes, so code outside composition reads the latest input and can set the
    // dialog flags.
    val nameText = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val dueDateState = remember { mutableStateOf<Long?>(null) }
    val nameErrorShown = remember { mutableStateOf(false) }
    val selectedTags = remember { mutableStateListOf<Tag>() }
    val quickTodoItems = remember { mutableStateListOf<QuickTodoItem>() }
    val quickTodoInput = remember { mutableStateOf("") }
    // The permission question; every way out of it saves.
    val showPermissionDialog = remember { mutableStateOf(false) }
    // True while a save waits for the system's answer to the permission request.
    val pendingCalendarSave = remember { mutableStateOf(false) }
    // True while the save waits behind the notice that the reminder could not be added.
    val showReminderFailed = remember { mutableStateOf(false) }
    // Set when the system refuses the calendar permission while a save was waiting.
    val showPermissionDenied = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // Kept as State instead of a delegated value because it is handed on to EditChecklistTitle.
    val currentChecklist = viewModel.currentChecklistFlow.collectAsState()
    val allTags by tagViewModel.allTags.collectAsState()
    val templates by viewModel.templatesFlow.collectAsState()
    val scope = rememberCoroutineScope()

    // Reruns only when checklistId changes; tags and templates load every time, and in edit mode
    // the fields are filled from the loaded checklist.
    LaunchedEffect(checklistId) {
        tagViewModel.loadAllTags()
        viewModel.loadTemplates()
        if (checklistId != null) {
            viewModel.loadChecklistById(checklistId)
            // first suspends until the flow emits the checklist with this id, skipping null or a
            // checklist from an earlier load; the predicate matches only a non-null value, so !!
            // cannot throw.
            val checklist = viewModel.currentChecklistFlow.first { it?.id == checklistId }!!
            nameText.value = checklist.name
            description.value = checklist.description ?: ""
            dueDateState.value = checklist.dueDate
            selectedTags.addAll(viewModel.getTagsForChecklist(checklistId))
        }
    }

    // Repeats the onSaveClicked call with the same state holders so the permission result can
    // restart the save; with permission now granted it takes the calendar branch.
    val saveAgain = {
        onSaveClicked(
            appPreferences, context, isEdit, viewModel, checklistId, selectedTags, isTemplate, quickTodoItems,
            AppNavigator, nameText, description, dueDateState, showPermissionDialog, pendingCalendarSave,
            showReminderFailed
        )
    }
    // Acts only while pendingCalendarSave is set by onSaveClicked; clearing the flag first means
    // one answer leads to at most one save.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (pendingCalendarSave.value) {
            pendingCalendarSave.value = false
            // Granted: save again, now on the calendar path; refused: say so, then save.
            if (granted) saveAgain() else showPermissionDenied.value = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { EditChecklistTitle(isEdit, isTemplate, currentChecklist).composeTitle() },
                navigationIcon = { BackButtonContent(AppNavigator).composeBackButton() },
                actions = {
                    with(
                        TopBarActionSlot(
                            nameText, dueDateState, appPreferences, isEdit, viewModel, checklistId, description,
                            context, isTemplate, showPermissionDialog, AppNavigator, nameErrorShown, selectedTags,
                            quickTodoItems, pendingCalendarSave, showReminderFailed
                        )
                    ) { TopBarAction() }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // The field only reads nameErrorShown; supportingText is null when there is no
                // error, so no space is reserved below the field.
                OutlinedTextField(
                    value = nameText.value,
                    onValueChange = { nameText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("名称") },
                    isError = nameErrorShown.value,
                    supportingText = if (nameErrorShown.value) ({ Text("名称不能为空") }) else null,
                    singleLine = true
                )
            }
            item {
                // maxLines 3 caps the field's height; longer descriptions scroll inside it.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("描述") },
                    maxLines = 3
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the stored millis through formatTime, or the no-date text when
                    // dueDateState is null.
                    Text(
                        dueDateState.value?.let { "截止日期: " + formatTime(it) } ?: "无截止日期",
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { showDatePicker.value = true }) { Text("设置截止日期") }
                    // The clear button appears only while a date is set and sets it back to null.
                    if (dueDateState.value != null) {
                        IconButton(onClick = { dueDateState.value = null }) {
                            Icon(Icons.Default.Close, contentDescription = "清除截止日期")
                        }
                    }
                }
            }
            // The tag section is skipped when no tags exist; SelectableTagItemContent gets the
            // same selectedTags list that saveChecklist reads.
            if (allTags.isNotEmpty()) {
                item {
                    Text("标签", style = MaterialTheme.typography.titleMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(allTags.size) { index -> SelectableTagItemContent(allTags, selectedTags)(this, index) }
                    }
                }
            }
            item {
                Surface(
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    shape = MaterialTheme.shapes.medium
                ) {
                    // ChecklistFormContent shares quickTodoItems and quickTodoInput with this
                    // screen, so the items in that list are the ones saved.
                    Column { with(ChecklistFormContent(quickTodoItems, quickTodoInput)) { Content() } }
                }
            }
            // A new checklist may start from a template: its todos and tags are filled in.
            if (!isEdit && !isTemplate && templates.isNotEmpty()) {
                item { Text("从模板开始", style = MaterialTheme.typography.titleMedium) }
                val onTemplateSelected: (info.dornezo.xianzhi.data.model.Checklist) -> Unit = { template ->
                    scope.launch {
                        reloadQuickTodos(todoViewModel, template, quickTodoItems)
                        reloadSelectedTags(viewModel, template, selectedTags)
                    }
                }
                // One item per template, built by index from the templates list collected above.
                items(templates.size) { index -> TemplateItemContent(templates, onTemplateSelected, context)(this, index) }
            }
        }
    }

    if (showDatePicker.value) {
        // The picker opens on the current due date or, when none is set, on the current time.
        // Because the state is remembered inside this if, it is dropped whenever the dialog closes
        // and rebuilt from dueDateState on reopening.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = dueDateState.value ?: System.currentTimeMillis())
        // Confirming copies selectedDateMillis, which is null when no day is picked, so confirming
        // then clears the due date; dismissing leaves it unchanged.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    dueDateState.value = pickerState.selectedDateMillis
                    showDatePicker.value = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } }
        ) { DatePicker(state = pickerState) }
    }

    // Dismissing only hides the question; the content class gets the launcher and the save inputs
    // for its own buttons.
    if (showPermissionDialog.value) {
        XianzhiDialog(onDismissRequest = { showPermissionDialog.value = false }, title = "日历权限") {
            with(
                CalendarPermissionContent(
                    permissionLauncher, isEdit, viewModel, checklistId, nameText, description, dueDateState,
                    context, isTemplate, showPermissionDialog, AppNavigator, appPreferences, showPermissionDialog,
                    selectedTags, quickTodoItems
                )
            ) { Content() }
        }
    }

    // onDismissRequest does nothing, so back presses and outside taps cannot close the notice;
    // only its own content leaves it.
    if (showReminderFailed.value) {
        XianzhiDialog(onDismissRequest = {}, title = "提醒创建失败") {
            with(
                ReminderFailedContent(
                    isEdit, viewModel, checklistId, nameText, description, dueDateState, context, isTemplate,
                    showPermissionDialog, AppNavigator, showReminderFailed, selectedTags, quickTodoItems
                )
            ) { Content() }
        }
    }

    // The same non-dismissable form, shown after the system refused the permission;
    // showPermissionDenied is passed in so the content can clear it.
    if (showPermissionDenied.value) {
        XianzhiDialog(onDismissRequest = {}, title = "提醒创建失败") {
            with(
                ReminderErrorDialogContent(
                    isEdit, viewModel, checklistId, nameText, description, dueDateState, context, isTemplate,
                    showPermissionDialog, AppNavigator, showPermissionDenied, selectedTags, quickTodoItems
                )
            ) { content() }
        }
    }
}

/**
 * The save of a checklist with a due date: with calendar permission the reminder is added first
 * (the failure notice comes up if that fails); without it, the permission question comes up unless
 * the user declined it for good, in which case the checklist is saved without a reminder.
 */
fun onSaveClicked(
    appPreferences: AppPreferences,
    context: Context,
    isEdit: Boolean,
    viewModel: ChecklistViewModel,
    checklistId: Long?,
    tags: SnapshotStateList<Tag>,
    isTemplate: Boolean,
    quickTodoItems: SnapshotStateList<QuickTodoItem>,
    navController: AppNavigator,
    nameText: MutableState<String>,
    descriptionState: MutableState<String>,
    dueDateState: MutableState<Long?>,
    calendarPermissionDialogState: MutableState<Boolean>,
    pendingCalendarSaveState: MutableState<Boolean>,
    reminderFailedState: MutableState<Boolean>
) {
    // WRITE_CALENDAR is checked at every save, since the user can grant or revoke it in system
    // settings between saves.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
        PackageManager.PERMISSION_GRANTED
    when {
        // dueDateState must hold a date here, since the !! throws on null. With permission,
        // nothing is saved until the event is inserted; if the insert fails, only the failure flag
        // is set.
        granted -> {
            if (addCalendarEvent(context, nameText.value, descriptionState.value, dueDateState.value!!)) {
                saveChecklist(
                    isEdit, viewModel, checklistId, tags, context, isTemplate, quickTodoItems, navController,
                    nameText, descriptionState, dueDateState, calendarPermissionDialogState
                )
            } else {
                reminderFailedState.value = true
            }
        }
        // The user declined for good, so the checklist is saved without a reminder and no question
        // is shown.
        appPreferences.isCalendarPermissionDontAskAgain() -> saveChecklist(
            isEdit, viewModel, checklistId, tags, context, isTemplate, quickTodoItems, navController,
            nameText, descriptionState, dueDateState, calendarPermissionDialogState
        )
        else -> {
            // The pending flag is set before the question opens, so the launcher's callback knows
            // a save waits for the answer.
            pendingCalendarSaveState.value = true
            calendarPermissionDialogState.value = true
        }
    }
}

/** Adds the checklist's due date to the first calendar as a one-hour event; false when it could not. */
private fun addCalendarEvent(context: Context, title: String, description: String, dueDate: Long): Boolean = try {
    val resolver = context.contentResolver
    // Takes the _ID of the first row the Calendars query returns; a null cursor or no rows gives
    // null, and use closes the cursor either way.
    val calendarId = resolver.query(
        CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null
    )?.use { if (it.moveToFirst()) it.getLong(0) else null }
    // && short-circuits, so with no calendar no insert is tried and the result is false; an insert
    // that returns a null Uri also gives false.
    calendarId != null && resolver.insert(
        CalendarContract.Events.CONTENT_URI,
        ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DESCRIPTION, description)
            put(CalendarContract.Events.DTSTART, dueDate)
            // The event ends one hour after the due time: 60 * 60 * 1000 = 3,600,000 ms, so a
            // start of 1,000,000 ends at 4,600,000.
            put(CalendarContract.Events.DTEND, dueDate + 60 * 60 * 1000L)
            // The calendar provider requires a time zone on inserted events; the device's default
            // zone id is stored.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
    ) != null
} catch (e: Exception) {
    // Any exception from the provider, such as a SecurityException without permission, counts as
    // failure.
    false
}

/**
 * Saves the editor's content and goes back. A new checklist or template is created with its todos and tags; an edited one gets its name,
 * description, due date and tags updated and the new todos added. Closes the permission question.
 */
fun saveChecklist(
    isEdit: Boolean,
    viewModel: ChecklistViewModel,
    checklistId: Long?,
    selectedTags: SnapshotStateList<Tag>,
    context: Context,
    isTemplate: Boolean,
    quickTodoItems: SnapshotStateList<QuickTodoItem>,
    navController: AppNavigator,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    dueDateState: MutableState<Long?>,
    permissionDialogState: MutableState<Boolean>
) {
    // The permission question is closed first, whichever path led here.
    permissionDialogState.value = false
    // All inputs are copied out of the state holders before the coroutine starts, so the values
    // saved are those at the moment of saving, even after the screen is gone.
    val name = nameState.value
    val description = descriptionState.value.ifBlank { null }
    // distinct drops repeated tag ids: [3, 3, 5] becomes [3, 5]; a blank description is saved as
    // null above.
    val tagIds = selectedTags.map { it.id }.distinct()
    val todoTitles = quickTodoItems.map { it.title }
    val due = dueDateState.value
    // Uses viewModelScope rather than the screen's scope because goBack below leaves the screen at
    // once, without waiting for these writes.
    viewModel.viewModelScope.launch {
        if (isEdit && checklistId != null) {
            // One after another, so the progress counts the new todos and no write undoes another.
            withContext(Dispatchers.IO) {
                viewModel.repository.updateChecklist(checklistId, name, description, due)
                viewModel.repository.updateChecklistTags(checklistId, tagIds)
                val todoRepository = TodoRepository()
                todoTitles.forEach { todoRepository.createTodo(it, null, checklistId) }
                viewModel.repository.updateProgress(checklistId)
            }
            // After the IO block returns, the edited checklist, the checklist list and the
            // templates are reloaded so every view shows the new data.
            viewModel.loadChecklistById(checklistId)
            viewModel.loadChecklists()
            viewModel.loadTemplates()
        } else {
            viewModel.createChecklistAndSetup(name, description, isTemplate, todoTitles, tagIds, due)
        }
    }
    // Pops one entry; if this screen is the only entry, goBack leaves the stack as it is.
    navController.goBack()
}
