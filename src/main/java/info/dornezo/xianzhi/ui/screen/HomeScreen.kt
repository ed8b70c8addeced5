/*
 * Builds the home tab: a stats row, a preview of up to three active checklists, the inbox list and
 * four dialogs, inside a Scaffold with a floating button that opens the checklist editor. Lists
 * and counts come from view model flows collected as Compose State and loaded once by a
 * LaunchedEffect. Remembered MutableState flags and ids decide which dialog is composed. Each
 * confirm button calls a view model method and then resets its flag so the dialog leaves
 * composition. The top-level functions below HomeScreen only read or write a State's value, and
 * several simply delegate to another of them.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.EditInboxItemDialog
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.ui.dialog.NewChecklistDialog
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute

/**
 * Combines stats, checklist preview, and inbox features into a unified home screen.
 *
 * @param onBack The host's back action; the home tab is a root, so nothing here calls it.
 *
 * @param checklistViewModel View model providing checklist data and operations.
 *
 * @param todoViewModel View model providing inbox data and operations.
 */
@Composable
fun HomeScreen(
    onBack: () -> Unit,
    checklistViewModel: ChecklistViewModel = viewModel(),
    todoViewModel: TodoViewModel = viewModel()
) {
    // Uses remember rather than rememberSaveable, so these flags survive recomposition but are
    // reset when the composable leaves composition. This one gates NewChecklistDialog below.
    var showNewChecklistDialog = remember { mutableStateOf<Boolean>(false) }
    // The edit dialog is composed exactly while this holds a non-null item, so one value both
    // selects the item and shows the dialog.
    var editingInboxItem = remember { mutableStateOf<InboxItem?>(null) }
    // The delete dialog needs both this flag and a non-null targetInboxItemId. If either one is
    // missing, nothing is shown.
    var showDeleteConfirmDialog = remember { mutableStateOf<Boolean>(false) }
    var targetInboxItemId = remember { mutableStateOf<Long?>(null) }
    // The initial empty list means the first frame renders the "no ongoing checklist" content
    // until the flow emits.
    var checklists = checklistViewModel.activeChecklistsFlow.collectAsState(initial = emptyList<Checklist>())
    // collectAsState is called without an initial value here, which Compose only allows for a
    // StateFlow. So these four flows always carry a current value.
    var inboxItems = todoViewModel.inboxItemsFlow.collectAsState()
    var todayCompletedState = todoViewModel.completedTodayCountFlow.collectAsState()
    var checkedCountState = todoViewModel.completedCountFlow.collectAsState()
    var todoCountState = todoViewModel.todoCountFlow.collectAsState()
    var showClearInboxDialog = remember { mutableStateOf<Boolean>(false) }
    // Load checklists, inbox and stats once when the screen enters composition
    LaunchedEffect(true) {
        checklistViewModel.loadChecklists()
        todoViewModel.loadInboxTodos()
        todoViewModel.loadTodosStatistics()
    }
    
    // The top bar and the button icon are shared lambdas from HomeScreenSingletons. The button
    // navigates to EditChecklistRoute with -1 and false, bypassing the new-checklist dialog.
    Scaffold(
        topBar = HomeScreenSingletons.homeTitleBarContent,
        floatingActionButton = {
            FloatingActionButton(
                onClick = { AppNavigator.navigate(EditChecklistRoute(-1, false)) },
                content = HomeScreenSingletons.newChecklistFabIcon
            )
        }
    ) { 
        // The Scaffold's insets are applied before the 16 dp horizontal padding, so the list stays
        // clear of the top bar.
        paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
        ) {
            item {
                // The State objects are passed rather than their values, so the counts are read
                // inside the stats item itself.
                StatsRowItem(todoCountState, checkedCountState, todayCompletedState).renderItem(this)
            }
            item(content = HomeScreenSingletons.ongoingListHeaderContent)
            
            // Each getChecklistItems call reads the same collected value during one pass. The
            // empty check, the preview and the size check therefore all agree.
            if (getChecklistItems(checklists).isEmpty()) {
                item(content = HomeScreenSingletons.noOngoingChecklistContent)
            } else {
                // Shows at most three checklists. For example, with 5 active checklists the first
                // 3 are listed and the card below is added. With exactly 3, no card is shown.
                var checklistPreview = getChecklistItems(checklists).take(3)
                items(checklistPreview) { checklist ->
                    ChecklistListItem(checklist = checklist, navController = AppNavigator)
                }
                if (getChecklistItems(checklists).size > 3) {
                    // The card receives the whole checklist State, not just the preview.
                    item { ChecklistCardItem(AppNavigator, checklists).ChecklistCard(this) }
                }
            }
            
            // The header receives the inbox State and the clear-dialog flag, which is the only
            // flag the dialog at the bottom checks.
            item { InboxHeaderItem(inboxItems, showClearInboxDialog).InboxHeader(this) }
            
            if (getInboxList(inboxItems).isEmpty()) {
                item(content = HomeScreenSingletons.emptyInboxCardContent)
            } else {
                var inboxItemList = getInboxList(inboxItems)
                // Each row gets the edit, delete-target and delete-flag states, which are the same
                // objects the edit and delete dialogs below are keyed on.
                items(inboxItemList) { inboxItem ->
                    InboxListItem(inboxItem, editingInboxItem, targetInboxItemId, showDeleteConfirmDialog)
                }
            }
            
            item(content = HomeScreenSingletons.listSectionHeaderContent)
        }
    }
    
    // Both confirm paths call the checklist view model first and then set the flag to false, which
    // removes the dialog on the next recomposition.
    if (isNewChecklistDialogVisible(showNewChecklistDialog)) {
        var onDismiss = { hideNewChecklistDialog(showNewChecklistDialog) }
        var onCreateChecklist = { 
            nameValue: String, descriptionValue: String? ->
            createChecklist(checklistViewModel, showNewChecklistDialog, nameValue, descriptionValue)
        }
        // Picking a template creates the checklist from its id instead of from a typed name and
        // description.
        var onApplyTemplate = { templateId: Long -> applyTemplate(checklistViewModel, showNewChecklistDialog, templateId) }
        NewChecklistDialog(
            onDismiss = onDismiss,
            onConfirm = onCreateChecklist,
            onSelect = onApplyTemplate
        )
    }
    
    // The selected item is copied into a local before the dialog is built. onConfirm then edits
    // the item the dialog was opened for, even if editingInboxItem changes later.
    var currentItem = getSelectedItem(editingInboxItem)
    if (currentItem != null) {
        var item = currentItem
        EditInboxItemDialog(
            item = item,
            onDismiss = { clearSelectedItem(editingInboxItem) },
            onConfirm = { 
                title: String, description: String? ->
                updateInboxItem(todoViewModel, item, editingInboxItem, title, description)
            }
        )
    }
    
    // Both conditions are read during composition, so setting either the flag or the id triggers
    // recomposition.
    if (isDeleteDialogVisible(showDeleteConfirmDialog) && getDeleteTargetId(targetInboxItemId) != null) {
        var deleteDialogContent: @Composable ColumnScope.() -> Unit = {
            Text(text = "确定要删除此项目吗？")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The weighted Spacer takes all the free width and pushes the buttons to the end,
                // even though the arrangement is Start.
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = { updateDeleteDialog(showDeleteConfirmDialog, false) },
                    content = HomeScreenSingletons.cancelButtonContent
                )
                // The id is read at click time, and the view model is called only if the id is
                // non-null. Hiding the flag and clearing the id both make the condition above
                // false.
                TextButton(
                    onClick = { 
                        var targetId = getPendingDeleteId(targetInboxItemId)
                        targetId?.let { todoViewModel.deleteInboxTodo(it) }
                        updateDeleteDialog(showDeleteConfirmDialog, false)
                        setPendingDeleteId(targetInboxItemId, null)
                    },
                    content = HomeScreenSingletons.deleteButtonContent
                )
            }
        }
        // Dismissing only resets the flag. The target id keeps its value until the delete button
        // clears it.
        XianzhiDialog(
            onDismissRequest = { hideDeleteDialog(showDeleteConfirmDialog) },
            title = "确认删除",
            content = deleteDialogContent
        )
    }
    
    // Unlike the delete dialog, this one depends on a single flag and has no target.
    if (isClearDialogVisible(showClearInboxDialog)) {
        var clearDialogContent: @Composable ColumnScope.() -> Unit = {
            Text(text = "确定要清空收集箱中的所有项目吗？此操作无法撤销。")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = { setClearDialogShown(showClearInboxDialog, false) },
                    content = HomeScreenSingletons.cancelButtonContent
                )
                // Everything in the inbox is cleared through the view model first, then the dialog
                // is closed. Cancel and outside dismissal only reset the flag.
                TextButton(
                    onClick = { 
                        todoViewModel.clearAllInboxItems()
                        setClearDialogShown(showClearInboxDialog, false)
                    },
                    content = HomeScreenSingletons.clearButtonContent
                )
            }
        }
        XianzhiDialog(
            onDismissRequest = { dismissClearDialog(showClearInboxDialog) },
            title = "确认清空收集箱",
            content = clearDialogContent
        )
    }
}

/**
 * Reading state.value inside a composable registers a snapshot read, so a caller recomposes when
 * the value changes.
 */
fun isNewChecklistDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing state.value schedules recomposition of every reader of this flag.
 */
fun setNewChecklistDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun getDeleteTargetId(state: MutableState<Long?>): Long? {
    return state.value
}

fun setDeleteTargetId(state: MutableState<Long?>, id: Long?) {
    state.value = id
}

/**
 * Returns the list exactly as the collected State holds it, with no copying or filtering.
 */
fun getChecklists(state: State<List<Checklist>>): List<Checklist> {
    return state.value
}

fun getInboxItems(state: State<List<InboxItem>>): List<InboxItem> {
    return state.value
}

fun setSelectedItem(state: MutableState<InboxItem?>, item: InboxItem?) {
    state.value = item
}

fun getSelectedItem(state: MutableState<InboxItem?>): InboxItem? {
    return state.value
}

fun isDeleteDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setDeleteDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

fun getCompletedCount(state: State<Int>): Int {
    return state.value
}

fun getTotalCount(state: State<Int>): Int {
    return state.value
}

fun getTodayCompletedCount(state: State<Int>): Int {
    return state.value
}

fun isClearDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setClearDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * Closes the dialog without calling the view model.
 */
fun hideNewChecklistDialog(dialogVisible: MutableState<Boolean>) {
    setNewChecklistDialogVisible(dialogVisible, false)
}

fun createChecklist(
    checklistViewModel: ChecklistViewModel,
    dialogVisible: MutableState<Boolean>,
    name: String,
    description: String?
) {
    // The view model call comes before the flag is reset, so the dialog is still composed while
    // the checklist is added.
    checklistViewModel.addChecklist(name, description)
    setNewChecklistDialogVisible(dialogVisible, false)
}

fun applyTemplate(
    checklistViewModel: ChecklistViewModel,
    dialogVisible: MutableState<Boolean>,
    templateId: Long
) {
    // Mirrors createChecklist but builds the checklist from a template id.
    checklistViewModel.createChecklistFromTemplate(templateId)
    setNewChecklistDialogVisible(dialogVisible, false)
}

fun clearSelectedItem(selectedItem: MutableState<InboxItem?>) {
    // Setting null both removes the selection and closes the edit dialog.
    setSelectedItem(selectedItem, null)
}

fun updateInboxItem(
    todoViewModel: TodoViewModel,
    item: InboxItem,
    selectedItem: MutableState<InboxItem?>,
    title: String,
    description: String?
) {
    // The edit is keyed by the id of the item captured when the dialog opened, not by the current
    // selection.
    todoViewModel.editInboxItem(item.id, title, description)
    setSelectedItem(selectedItem, null)
}

fun hideDeleteDialog(deleteDialogVisible: MutableState<Boolean>) {
    setDeleteDialogVisible(deleteDialogVisible, false)
}

fun dismissClearDialog(showClearDialog: MutableState<Boolean>) {
    setClearDialogVisible(showClearDialog, false)
}

/**
 * These three read functions each delegate one level to the matching get function and return the
 * same value.
 */
fun readTotalCount(state: State<Int>): Int {
    return getTotalCount(state)
}

fun readCompletedCount(state: State<Int>): Int {
    return getCompletedCount(state)
}

fun readTodayCompletedCount(state: State<Int>): Int {
    return getTodayCompletedCount(state)
}

fun assignInboxItem(state: MutableState<InboxItem?>, item: InboxItem?) {
    setSelectedItem(state, item)
}

fun updateDeleteDialog(
    state: MutableState<Boolean>,
    visible: Boolean
) {
    // Delegates to setDeleteDialogVisible; the delete dialog's cancel and confirm buttons both use
    // it.
    setDeleteDialogVisible(state, visible)
}

fun setClearDialogShown(showClearDialog: MutableState<Boolean>, visible: Boolean) {
    setClearDialogVisible(showClearDialog, visible)
}

/**
 * Together with getPendingDeleteId, this delegates to the delete-target accessors above.
 */
fun setPendingDeleteId(state: MutableState<Long?>, id: Long?) {
    setDeleteTargetId(state, id)
}

fun getPendingDeleteId(state: MutableState<Long?>): Long? {
    return getDeleteTargetId(state)
}

/**
 * Delegates to getChecklists, so the result is the same collected list.
 */
fun getChecklistItems(checklists: State<List<Checklist>>): List<Checklist> {
    return getChecklists(checklists)
}

/**
 * Delegates to getInboxItems; an empty result selects the empty-inbox card in HomeScreen.
 */
fun getInboxList(inboxItems: State<List<InboxItem>>): List<InboxItem> {
    return getInboxItems(inboxItems)
}
