package info.dornezo.xianzhi.ui.screen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedSuggestionChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.EditTodoDialog
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.TodoReorderRoute
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

/**
 * 文件级工具符号，用于页面图标与文字。
 */
private object ChecklistSingletons {
    /**
     * Each entry is a composable lambda that emits one icon or one text. Callers invoke it inside
     * the matching slot, so the same content is reused wherever that slot is drawn.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "\u8fd4\u56de"
        )
    }
    val saveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Save,
            contentDescription = "\u4fdd\u5b58\u4e3a\u6a21\u677f"
        )
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "\u5220\u9664\u6e05\u5355"
        )
    }
    val fabIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = "\u6dfb\u52a0\u5f85\u529e\u4e8b\u9879"
        )
    }
    val fabText: @Composable () -> Unit = {
        Text("\u6dfb\u5f85\u529e")
    }
    val emptyTodosText: @Composable () -> Unit = {
        Text("\u6682\u65e0\u5f85\u529e\u4e8b\u9879")
    }
    val deleteCancelText: @Composable () -> Unit = {
        Text("\u53d6\u6d88")
    }
    val confirmDeleteText: @Composable () -> Unit = {
        Text("\u5220\u9664")
    }
    val cancelTemplateText: @Composable () -> Unit = {
        Text("\u53d6\u6d88")
    }
    val saveTemplateText: @Composable () -> Unit = {
        Text("\u4fdd\u5b58")
    }
    val manageTagsCancelText: @Composable () -> Unit = {
        Text("\u53d6\u6d88")
    }
    val manageTagsConfirmText: @Composable () -> Unit = {
        Text("\u4fdd\u5b58")
    }
    val firstTabText: @Composable () -> Unit = {
        Text("\u65b0\u5efa\u4e8b\u9879")
    }
    val secondTabText: @Composable () -> Unit = {
        Text("\u4ece\u6536\u96c6\u7bb1\u9009\u62e9")
    }
    val titleLabel: @Composable () -> Unit = {
        Text("\u6807\u9898")
    }
    val descriptionLabel: @Composable () -> Unit = {
        Text("\u63cf\u8ff0\uff08\u53ef\u9009\uff09")
    }
    val addTodoCancelText: @Composable () -> Unit = {
        Text("\u53d6\u6d88")
    }
    val addTodoConfirmText: @Composable () -> Unit = {
        Text("\u6dfb\u52a0")
    }
    val inboxCancelText: @Composable () -> Unit = {
        Text("\u53d6\u6d88")
    }
    /**
     * Drawn as the trailing button of InboxTodoItem. That button uses the same onClick as the
     * whole card, so tapping either one assigns the item.
     */
    val inboxTodoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.AddCircleOutline,
            contentDescription = "\u6dfb\u52a0"
        )
    }
    val templateNameLabel: @Composable () -> Unit = {
        Text("\u6a21\u677f\u540d\u79f0 *")
    }
    val templateDescriptionLabel: @Composable () -> Unit = {
        Text("\u6a21\u677f\u63cf\u8ff0")
    }
}

/**
 * 清单详情页面
 *
 * 显示单个清单的详细信息、待办事项列表和进度
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChecklistDetailScreen(
    checklistId: Long,
    ownerUserId: Long,
    checklistViewModel: ChecklistViewModel = viewModel(),
    todoViewModel: TodoViewModel = viewModel(),
    tagViewModel: TagViewModel = viewModel()
) {
    // Each flag gates one dialog at the end of this function. remember keeps the flags across
    // recompositions but not after the screen leaves the composition, so every dialog starts
    // closed on re-entry.
    var showAddTodoDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showSaveAsTemplateDialog by remember { mutableStateOf(false) }
    var showTodoEditDialog by remember { mutableStateOf(false) }
    var editingTodo by remember { mutableStateOf<Todo?>(null) }

    // 资源：收集状态
    val checklist by checklistViewModel.currentChecklistFlow.collectAsState(initial = null)
    val todos by todoViewModel.todosFlow.collectAsState(initial = emptyList())
    // Collected so tag data stays current on this screen; loadAllTags in the initial effect fills
    // it.
    val allTags by tagViewModel.allTags.collectAsState(initial = emptyList())
    // Animates from the current value to checklist.progress over 300 ms at constant speed, and to
    // 0 while the checklist is null. For example, a change from 0.5 to 0.75 glides linearly
    // instead of jumping.
    val progress by animateFloatAsState(
        targetValue = checklist?.progress ?: 0f,
        animationSpec = tween(300, easing = LinearEasing),
        label = "progress"
    )

    // 资源：生命周期感知刷新
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and id, so the observer is re-registered when either changes. An observer
    // added to a lifecycle that is already resumed gets ON_RESUME at once, so loadChecklistById runs
    // on entry and again on every return to this screen.
    DisposableEffect(lifecycleOwner, checklistId) {
        // The observer reacts only to ON_RESUME; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                checklistViewModel.loadChecklistById(checklistId)
            }
        }
        // Registering inside DisposableEffect pairs every addObserver with the removeObserver in
        // onDispose, even when the key changes.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer here keeps it from outliving this screen or staying attached
            // to an old lifecycle owner after the key changes.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 初始化加载
    LaunchedEffect(checklistId) {
        // 如果清单不匹配则强制重新加载
        if (checklist == null || checklist?.id != checklistId) {
            // The check reads checklist as it stands when the effect starts. If the view model
            // still holds another checklist from an earlier screen, the id mismatch forces a load,
            // so the old one is not shown under this id.
            checklistViewModel.loadChecklistById(checklistId)
        }
        todoViewModel.loadTodosByChecklistId(checklistId)
        // Fills allTags; until this completes, the collected value stays empty.
        tagViewModel.loadAllTags()
    }

    // The todos are reloaded only once a tick, move or add is stored together with the checklist's
    // progress, so the checklist is read again then and the progress bar follows.
    LaunchedEffect(todos) {
        checklistViewModel.loadChecklistById(checklistId)
    }

    // Scaffold supplies paddingValues for the top bar and the floating button. The content Column
    // applies them before its own 16 dp padding, so the list is not drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = checklist?.name ?: ""
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { AppNavigator.goBack() }) {
                        ChecklistSingletons.backIcon()
                    }
                },
                actions = {
                    // 调整顺序按钮
                    IconButton(onClick = { AppNavigator.navigate(TodoReorderRoute(checklistId)) }) {
                        // Only the checklist id is passed to the reorder route. When the user
                        // returns, ON_RESUME reloads the checklist.
                        Icon(Icons.Outlined.SwapVert, contentDescription = "调整顺序")
                    }
                    // 保存为模板按钮
                    IconButton(
                        onClick = {
                            showSaveAsTemplateDialog = true
                        }
                    ) {
                        // Tapping only raises the flag. The template dialog below also waits for a
                        // loaded checklist before it appears.
                        ChecklistSingletons.saveIcon()
                    }
                    // 删除清单按钮
                    IconButton(
                        onClick = {
                            showDeleteDialog = true
                        }
                    ) {
                        // Tapping only opens the confirmation; nothing is deleted until the user
                        // confirms there.
                        ChecklistSingletons.deleteIcon()
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showAddTodoDialog = true },
                icon = {
                    ChecklistSingletons.fabIcon()
                },
                text = { ChecklistSingletons.fabText() }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
        ) {
            // 清单信息卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The whole card body depends on a loaded checklist. Before the first load the
                    // card renders empty, with no progress bar.
                    checklist?.let { cl ->
                        // 描述
                        if (!cl.description.isNullOrBlank()) {
                            // The not-null assertion relies on the isNullOrBlank check just above,
                            // which also hides descriptions that are only whitespace.
                            Text(
                                text = cl.description!!,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        // 进度条
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            strokeCap = StrokeCap.Round
                        )

                        // 标签
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Chips appear in the order of cl.tags, in a single row.
                            cl.tags.forEach { tag ->
                                ElevatedSuggestionChip(
                                    onClick = { },
                                    label = { Text(tag.name) }
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 待办事项列表
            Text(
                text = "待办事项 (${todos.size})",
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(modifier = Modifier.height(8.dp))

            // weight(1f) gives the list all height left below the card and header. The list
            // scrolls on its own while the card and header stay in place.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // An empty list still emits one item, so the empty-state text scrolls like any
                // row.
                if (todos.isEmpty()) {
                    item {
                        ChecklistSingletons.emptyTodosText()
                    }
                } else {
                    items(
                        items = todos
                    ) { todo ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = if (todo.isCompleted) {
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                                } else {
                                    MaterialTheme.colorScheme.surface
                                }
                            )
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // 完成状态复选框
                                Checkbox(
                                    checked = todo.isCompleted,
                                    onCheckedChange = {
                                        todoViewModel.updateTodoCompletion(todo.id, !todo.isCompleted)
                                    }
                                )

                                // 标题和描述
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(
                                        text = todo.title,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = if (todo.isCompleted) {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The description is cut to one line and the title to two. The
                                    // not-null assertion rests on the check on this line.
                                    if (!todo.description.isNullOrBlank()) {
                                        Text(
                                            text = todo.description!!,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }

                                // 更多操作按钮
                                IconButton(
                                    onClick = {
                                        editingTodo = todo
                                        showTodoEditDialog = true
                                    }
                                ) {
                                    // editingTodo is set before the flag, and both are read by the
                                    // edit dialog condition at the end of the screen.
                                    Icon(Icons.Outlined.Edit, contentDescription = "编辑")
                                }
                                IconButton(
                                    onClick = {
                                        todoViewModel.moveTodoToChecklist(todo.id, null)
                                    }
                                ) {
                                    // Unlike deleting the checklist, this acts at once with no
                                    // confirmation.
                                    Icon(Icons.Outlined.RemoveCircleOutline, contentDescription = "移出清单")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 添加待办事项对话框
    if (showAddTodoDialog) {
        AddTodoDialog(
            todoViewModel = todoViewModel,
            onDismiss = { showAddTodoDialog = false },
            onAdd = { title, description ->
                todoViewModel.addTodo(
                    title = title,
                    description = description,
                    checklistId = checklistId
                )
                todoViewModel.loadTodosByChecklistId(checklistId)
                showAddTodoDialog = false
            },
            onAssign = { todoId ->
                todoViewModel.addInboxTodoToChecklist(todoId, checklistId)
                showAddTodoDialog = false
            }
        )
    }

    // XianzhiDialog 删除确认
    if (showDeleteDialog) {
        // Confirmation for deleting the whole checklist; cancelling or dismissing only clears the
        // flag.
        XianzhiDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = "删除清单"
        ) {
            Text("确定要删除该清单吗？删除后无法恢复，其中的待办事项将被移至收集箱。")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            ) {
                Spacer(modifier = Modifier.weight(1f))
                // Cancel only closes the dialog; no view model call is made.
                TextButton(onClick = { showDeleteDialog = false }) { ChecklistSingletons.deleteCancelText() }
                // Uses the checklistId parameter, so deletion works even before the checklist has
                // loaded. The flag is cleared before goBack takes this screen away.
                Button(
                    onClick = {
                        checklistViewModel.deleteChecklist(checklistId)
                        showDeleteDialog = false
                        AppNavigator.goBack()
                    }
                ) { ChecklistSingletons.confirmDeleteText() }
            }
        }
    }

    // XianzhiDialog 保存为模板
    if (showSaveAsTemplateDialog) {
        // Copying the delegated state into a local lets the null check smart-cast. If the flag is
        // set while the checklist is still null, nothing shows and the flag stays true, so the
        // dialog appears once loading finishes.
        val currentChecklist = checklist
        currentChecklist?.let {
            // onSave saves a template copy of this checklist under the entered name and
            // description, then closes the dialog.
            SaveAsTemplateDialog(
                checklist = it,
                onDismiss = { showSaveAsTemplateDialog = false },
                onSave = { templateName, templateDescription ->
                    checklistViewModel.saveAsTemplate(
                        checklistId = it.id,
                        templateName = templateName,
                        templateDescription = templateDescription
                    )
                    showSaveAsTemplateDialog = false
                }
            )
        }
    }

    // 待办事项编辑对话框
    if (showTodoEditDialog && editingTodo != null) {
        EditTodoDialog(
            todo = editingTodo!!,
            onDismiss = {
                showTodoEditDialog = false
                editingTodo = null
            },
            onConfirm = { title, description ->
                editingTodo?.let { todo ->
                    todoViewModel.updateTodo(todo.id, title, description)
                }
                showTodoEditDialog = false
                editingTodo = null
            }
        )
    }
}

/**
 * 添加待办事项对话框（XianzhiDialog 实现）
 */
@Composable
private fun AddTodoDialog(
    todoViewModel: TodoViewModel = viewModel(),
    onDismiss: () -> Unit,
    onAdd: (String, String?) -> Unit,
    onAssign: (Long) -> Unit = {}
) {
    // All dialog state lives in remember. The dialog leaves the composition whenever
    // showAddTodoDialog is false, so each opening starts blank on the first tab.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(0) } // 0: 新事项, 1: 从收集箱选择

    // collectAsState without an initial value only exists for StateFlow, so inboxItemsFlow
    // supplies its own current value.
    val inboxItems by todoViewModel.inboxItemsFlow.collectAsState()

    // Runs once each time the dialog opens, so the picker reflects the inbox as it stands at that
    // point.
    LaunchedEffect(Unit) {
        todoViewModel.loadInboxTodos()
    }

    XianzhiDialog(
        onDismissRequest = onDismiss
    ) {
        Text(
            text = "添加待办事项",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(modifier = Modifier.height(8.dp))
        // 标签页
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { ChecklistSingletons.firstTabText() }
            )
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { ChecklistSingletons.secondTabText() }
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The tabs switch only this content; title and description survive a switch to the inbox
        // tab and back.
        when (selectedTab) {
            0 -> {
                // 新建事项
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { ChecklistSingletons.titleLabel() },
                    singleLine = true
                )
                // The description field allows several lines, unlike the single-line title.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { ChecklistSingletons.descriptionLabel() }
                )
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) { ChecklistSingletons.addTodoCancelText() }
                    // The button is disabled for a blank title, and the click repeats the check.
                    // The title is passed untrimmed, and a blank description becomes null, so "  "
                    // reaches onAdd as null.
                    Button(
                        onClick = {
                            if (title.isNotBlank()) {
                                onAdd(title, description.ifBlank { null })
                            }
                        },
                        enabled = title.isNotBlank()
                    ) { ChecklistSingletons.addTodoConfirmText() }
                }
            }
            else -> {
                // 从收集箱选择
                if (inboxItems.isEmpty()) {
                    // The fixed 150 dp height keeps the dialog from collapsing when the inbox is
                    // empty.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "收集箱中没有待办事项")
                    }
                } else {
                    // A lazy list needs a bounded height inside the dialog; 250 dp caps it and
                    // scrolls longer inboxes.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(250.dp)
                    ) {
                        // Picking an item calls onAssign and then onDismiss. Both clear
                        // showAddTodoDialog in the screen, so the dialog closes either way.
                        items(inboxItems) { todo ->
                            InboxTodoItem(
                                todo = todo,
                                onClick = {
                                    onAssign(todo.id)
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) { ChecklistSingletons.inboxCancelText() }
                }
            }
        }
    }
}

/**
 * 收集箱待办事项项组件（用于选择）
 */
@Composable
private fun InboxTodoItem(
    todo: InboxItem,
    onClick: () -> Unit
) {
    // The whole card is clickable, and the trailing icon button runs the same onClick. A tap on
    // either performs one assignment.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Decorative only, so it has no content description for accessibility services.
            Icon(
                Icons.Outlined.CheckCircleOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )

            Spacer(modifier = Modifier.width(16.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = todo.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (!todo.description.isNullOrBlank()) {
                    Text(
                        text = todo.description!!,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The spacer keeps the text column apart from the trailing button, while weight(1f) on
            // the column takes the remaining width.
            Spacer(modifier = Modifier.width(8.dp))

            IconButton(onClick = onClick) {
                ChecklistSingletons.inboxTodoIcon()
            }
        }
    }
}

/**
 * 保存为模板XianzhiDialog（XianzhiDialog 实现）
 */
@Composable
private fun SaveAsTemplateDialog(
    checklist: Checklist,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // The name starts as the checklist name plus a fixed suffix. remember has no key, so if the
    // checklist changes while the dialog is open, both fields keep their first values.
    var templateName by remember { mutableStateOf(checklist.name + " 模板") }
    // A null description becomes an empty string, so onSave always receives a non-null, possibly
    // empty, description.
    var templateDescription by remember { mutableStateOf(checklist.description ?: "") }

    XianzhiDialog(
        onDismissRequest = onDismiss,
        title = "保存为模板"
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = "将当前清单保存为模板，方便下次快速创建相同结构的清单")
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = templateName,
                onValueChange = { templateName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { ChecklistSingletons.templateNameLabel() },
                singleLine = true
            )
            OutlinedTextField(
                value = templateDescription,
                onValueChange = { templateDescription = it },
                modifier = Modifier.fillMaxWidth(),
                label = { ChecklistSingletons.templateDescriptionLabel() }
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row {
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { ChecklistSingletons.cancelTemplateText() }
                // Saving needs a non-blank name, checked both by enabled and inside the click. The
                // name is passed untrimmed, and the description may be empty.
                Button(
                    onClick = {
                        if (templateName.isNotBlank()) {
                            onSave(templateName, templateDescription)
                        }
                    },
                    enabled = templateName.isNotBlank()
                ) { ChecklistSingletons.saveTemplateText() }
            }
        }
    }
}

/**
 * 管理标签XianzhiDialog（XianzhiDialog 实现）
 */
@Composable
private fun ManageTagsDialog(
    checklist: Checklist,
    allTags: List<Tag>,
    onDismiss: () -> Unit,
    onSave: (List<Long>) -> Unit
) {
    // Recomputed on every recomposition, but remember below uses only its value from the first
    // composition.
    val initialTagIds = checklist.tags.map { it.id }
    // The selection is a list held in state. Each toggle replaces it with a new list, which
    // triggers recomposition of the checkboxes.
    val selectedTagIds = remember {
        mutableStateOf(initialTagIds)
    }

    XianzhiDialog(
        onDismissRequest = onDismiss,
        title = "管理标签"
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With no tags at all, only a hint is shown. Saving then passes the checklist's
            // initial tag ids unchanged.
            if (allTags.isEmpty()) {
                Text(text = "暂无标签，请先在设置中创建标签")
            } else {
                allTags.forEach { tag ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Membership is tested by id, so a tag counts as selected whenever its id
                        // is in the list.
                        val isSelected = selectedTagIds.value.contains(tag.id)
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = { checked ->
                                selectedTagIds.value = if (checked) {
                                    // Checking appends the id at the end. A box can only be
                                    // checked while unchecked, so no duplicates are added here.
                                    selectedTagIds.value + tag.id
                                } else {
                                    // List minus removes the first occurrence of the id.
                                    selectedTagIds.value - tag.id
                                }
                            }
                        )
                        Text(
                            text = tag.name,
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { ChecklistSingletons.manageTagsCancelText() }
            // Sends the list in its current order: kept initial ids first, then ids checked later.
            // For example, initial [3, 5], then check 7 and uncheck 3, gives [5, 7].
            Button(onClick = { onSave(selectedTagIds.value) }) { ChecklistSingletons.manageTagsConfirmText() }
        }
    }
}
