/*
 * Shows the inbox as a scrolling list with actions to edit an item, delete an item and clear
 * everything, and each action goes through a dialog. InboxScreen holds all the dialog state and
 * passes values and callbacks down to the top bar, the list and the dialogs, so those child
 * composables keep no state of their own. Items come from the view model's flow, which is loaded
 * when the screen first enters composition. Edits, deletions and clearing go back through the view
 * model, and each confirm also resets the screen's own dialog state.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

import app.ui.components.EditInboxItemDialog
import app.ui.components.homeInboxItem
import info.dornezo.xianzhi.ui.components.ConfirmDialog

@Composable
fun InboxScreen(todoViewModel: TodoViewModel = viewModel()) {
    // A non-null selectedItem is what opens the edit dialog, and setting it back to null closes
    // it.
    var selectedItem by remember { mutableStateOf<InboxItem?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Holds the target id between tapping delete and confirming, because the delete dialog only
    // gets a callback and not the id. For example, tapping delete on item 7 sets this to 7 and
    // opens the dialog, and confirming deletes 7 and sets it back to null.
    var selectedItemId by remember { mutableStateOf<Long?>(null) }
    var showClearDialog by remember { mutableStateOf(false) }
    val inboxItems by todoViewModel.inboxItemsFlow.collectAsState()

    // The constant key makes the load run once when the screen enters composition, not again on
    // each recomposition.
    LaunchedEffect(true) {
        todoViewModel.loadInboxTodos()
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { InboxTopBar(inboxItems) { showClearDialog = it } },
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top),
        content = { paddingValues ->
            InboxContent(
                inboxItems = inboxItems,
                onItemSelected = { selectedItem = it },
                onItemDelete = {
                    selectedItemId = it
                    showDeleteDialog = true
                },
                paddingValues = paddingValues
            )
        }
    )

    InboxDialogs(
        selectedItem = selectedItem,
        onEditDismiss = { selectedItem = null },
        onItemUpdate = { id, title, content ->
            todoViewModel.editInboxItem(id, title, content)
            selectedItem = null
        },
        showDeleteDialog = showDeleteDialog,
        selectedItemId = selectedItemId,
        onDeleteDismiss = {
            showDeleteDialog = false
        },
        onDeleteConfirm = {
            selectedItemId?.let { todoViewModel.deleteInboxTodo(it) }
            showDeleteDialog = false
            selectedItemId = null
        },
        showClearDialog = showClearDialog,
        onClearDismiss = { showClearDialog = false },
        onClearConfirm = {
            todoViewModel.clearAllInboxItems()
            showClearDialog = false
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InboxTopBar(
    inboxItems: List<InboxItem>,
    onClearDialogChange: (Boolean) -> Unit
) {
    // The clear action is shown only while the list has items, so clearing an empty inbox cannot
    // be requested.
    TopAppBar(
        title = InboxScreenSingletons.topBarTitle(),
        navigationIcon = InboxScreenSingletons.topBarNavigationIcon(),
        actions = {
            if (inboxItems.isNotEmpty()) {
                TextButton(
                    onClick = { onClearDialogChange(true) },
                    content = InboxScreenSingletons.clearButtonContent()
                )
            }
        }
    )
}

@Composable
private fun InboxContent(
    inboxItems: List<InboxItem>,
    onItemSelected: (InboxItem?) -> Unit,
    onItemDelete: (Long) -> Unit,
    paddingValues: PaddingValues
) {
    // Top padding comes from the Scaffold so the list starts below the app bar. Bottom padding is
    // the navigation bar height plus 16dp, so the last row can scroll clear of the bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            top = paddingValues.calculateTopPadding(),
            bottom = WindowInsets.navigationBars.asPaddingValues()
                .calculateBottomPadding() + 16.dp
        )
    ) {
        // An empty list shows a single placeholder item and no footer, and the footer is added
        // only after real items.
        if (inboxItems.isEmpty()) {
            item(content = InboxScreenSingletons.emptyListItem())
        } else {
            // No key is given, so rows are tracked by their position in the list, and a null
            // contentType puts every row in the same type.
            items(inboxItems, contentType = { _: InboxItem -> null }) { item: InboxItem ->
                homeInboxItem(
                    item = item,
                    onEdit = { onItemSelected(item) },
                    onDelete = { onItemDelete(item.id) }
                )
            }

            item(content = InboxScreenSingletons.listFooterItem())
        }
    }
}

@Composable
private fun InboxDialogs(
    selectedItem: InboxItem?,
    onEditDismiss: () -> Unit,
    onItemUpdate: (Long, String, String?) -> Unit,
    showDeleteDialog: Boolean,
    selectedItemId: Long?,
    onDeleteDismiss: () -> Unit,
    onDeleteConfirm: () -> Unit,
    showClearDialog: Boolean,
    onClearDismiss: () -> Unit,
    onClearConfirm: () -> Unit
) {
    // Whether the edit dialog shows depends only on selectedItem. The item's id is captured here,
    // so the dialog only has to return the title and content.
    selectedItem?.let { item ->
        EditInboxItemDialog(
            item = item,
            onDismiss = onEditDismiss,
            onConfirm = { title: String, content: String? -> onItemUpdate(item.id, title, content) }
        )
    }

    // The delete dialog needs both the flag and a stored id, so it never opens without a target.
    if (showDeleteDialog && selectedItemId != null) {
        ConfirmDialog(
            onDismissRequest = onDeleteDismiss,
            title = "确认删除",
            text = "确定要删除此项目吗？",
            confirmText = "删除",
            isDanger = true,
            onConfirm = onDeleteConfirm
        )
    }

    // Confirming calls clearAllInboxItems on the view model and then closes the dialog.
    if (showClearDialog) {
        ConfirmDialog(
            onDismissRequest = onClearDismiss,
            title = "确认清空收集箱",
            text = "确定要清空收集箱中的所有项目吗？此操作无法撤销。",
            confirmText = "清空",
            isDanger = true,
            onConfirm = onClearConfirm
        )
    }
}
