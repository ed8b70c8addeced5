package info.dornezo.xianzhi.ui.screen

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.lifecycle.viewmodel.compose.viewModel

import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import sh.calvin.reorderable.rememberReorderableLazyListState

import info.dornezo.xianzhi.ui.components.RoundedCard
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/**
 * Runs the action before removing the last back-stack entry. If AppNavigator.backStack is null,
 * the action still runs and nothing is popped.
 */
fun onNavigationClick(action: () -> Unit) {
    action()
    AppNavigator.backStack?.removeLastOrNull()
}

/**
 * Tints the check icon with the primary color when enabled, so that unsaved changes are visible
 * from the top bar. Otherwise it keeps the surrounding content color.
 */
@Composable
fun SaveCompleteIcon(enabled: Boolean) {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = "保存并完成",
        tint = if (enabled) MaterialTheme.colorScheme.primary
        else LocalContentColor.current
    )
}

/**
 * Reading localTodos through this wrapper goes through State.value, so a composable that calls it
 * recomposes whenever the list is replaced.
 */
fun getLocalTodos(ref: MutableState<List<Todo>>): List<Todo> {
    return readLocalTodos(ref)
}

/**
 * Replaces the whole list instead of changing it in place. A new list value is what makes Compose
 * see the change and recompose readers.
 */
fun updateLocalTodos(ref: MutableState<List<Todo>>, todos: List<Todo>) {
    setLocalTodos(ref, todos)
}

@Composable
private fun TodoReorderContent(
    todos: List<Todo>,
    hasChanges: Boolean,
    listState: LazyListState,
    reorderableState: ReorderableLazyListState,
    localTodos: MutableState<List<Todo>>,
    innerPadding: PaddingValues
) {
    // Draws the instructions and then either an empty message or the draggable list. The empty
    // check uses the saved top-level list, while the rows come from localTodos.
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // 说明文字
        Column(
            modifier = Modifier.padding(16.dp, top = innerPadding.calculateTopPadding(), end = 16.dp, bottom = 8.dp)
        ) {
            Text(
                text = "长按待办事项区域即可拖拽调整顺序",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The second hint appears only while the local order differs from the saved one.
            if (hasChanges) {
                Text(
                    text = "点击右上角完成按钮保存更改",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // 列表区域
        if (todos.isEmpty()) {
            // Reserves a fixed 200dp area so the empty message sits at a predictable place under
            // the instructions.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无待办事项",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The bottom content padding adds 80dp to the scaffold's bottom inset, so the last
                // item can scroll clear of the screen edge.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 16.dp,
                        end = 16.dp,
                        bottom = innerPadding.calculateBottomPadding() + 80.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are built from localTodos, so a drag that rewrites that state moves the
                    // row on the next recomposition.
                    populateItems(localTodos, reorderableState, this)
                }
                // The hint bar is static and does not follow the scroll position; it appears only
                // when the local list has more than 10 items.
                if (getLocalTodos(localTodos).size > 10) ScrollHint(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp))
            }
        }
    }
}

/**
 * Lays out one row as a completion icon, a title with an optional description filling the
 * remaining width, and a drag-handle icon.
 */
@Composable
private fun TodoReorderItemContent(
    todo: Todo,
    scope: ColumnScope
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 状态图标
        Icon(
            imageVector = if (todo.isCompleted) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircleOutline,
            contentDescription = if (todo.isCompleted) "已完成" else "未完成",
            tint = if (todo.isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
        )

        Spacer(modifier = Modifier.width(12.dp))

        // 事项信息
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            // 标题
            val textDecoration = if (todo.isCompleted) TextDecoration.LineThrough else TextDecoration.None
            Text(
                text = todo.title,
                color = if (todo.isCompleted) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                else MaterialTheme.colorScheme.onSurface,
                textDecoration = textDecoration,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )

            // 描述（如果有）
            if (!todo.description.isNullOrEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                // The non-null assertion holds because the check above has just ruled out null.
                Text(
                    text = todo.description!!,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (todo.isCompleted) 0.4f else 0.7f),
                    textDecoration = textDecoration,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // 调整排序图标
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Filled.DragHandle,
            contentDescription = "拖拽排序",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
fun ScrollHint(modifier: Modifier = Modifier) {
    // A thin 4dp by 60dp bar tinted with the outline color at 0.3 alpha.
    Card(
        modifier = modifier
            .width(4.dp)
            .height(60.dp),
        shape = RoundedCornerShape(2.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
        ),
        content = TodoReorderSlots.scrollHintContent
    )
}

@Composable
fun TodoReorderItem(
    todo: Todo,
    isDragging: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so the 2dp vertical padding is applied inside whatever
    // weight or size the caller sets.
    RoundedCard(
        modifier.padding(vertical = 2.dp)
    ) { TodoReorderItemContent(todo, scope = this) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TodoReorderTopBar(
    hasChanges: Boolean,
    onSaveClick: () -> Unit
) {
    // The title and the check button both read hasChanges, so they update together whenever the
    // local order changes.
    TopAppBar(
        title = { TodoReorderTitle(hasChanges) },
        navigationIcon = TodoReorderSlots.backNavigationIcon,
        actions = { TodoReorderActions(onSaveClick, hasChanges) }
    )
}

@Composable
private fun TodoReorderTitle(hasChanges: Boolean) {
    Text(
        text = if (hasChanges) "调整顺序 (有未保存的更改)" else "调整顺序",
        color = if (hasChanges) MaterialTheme.colorScheme.primary else LocalContentColor.current
    )
}

@Composable
private fun TodoReorderActions(
    onSaveClick: () -> Unit,
    hasChanges: Boolean
) {
    // Runs the save action first and then pops the back stack, so pressing check always leaves the
    // screen. With no changes, saveChanges does nothing and the press only navigates back.
    IconButton(onClick = { onNavigationClick(onSaveClick) }) {
        SaveCompleteIcon(hasChanges)
    }
}

/**
 * The write runs in the given coroutine scope, so this function returns at once and the caller
 * navigates on without waiting.
 */
private fun saveChanges(
    hasChanges: Boolean,
    scope: CoroutineScope,
    todoViewModel: TodoViewModel,
    checklistViewModel: ChecklistViewModel,
    checklistId: Long,
    localTodos: MutableState<List<Todo>>
) {
    // An unchanged order never reaches the view models.
    if (hasChanges) {
        scope.launch {
            try {
                // The list is read when the coroutine starts, so it holds the order from the
                // latest drag and not the order when the callback was remembered.
                val todosWithNewOrder = getLocalTodos(localTodos)
                todoViewModel.saveTodoOrder(todosWithNewOrder)
                // Runs only after saveTodoOrder returns without throwing. An exception from either
                // call is logged and not retried.
                checklistViewModel.loadChecklistById(checklistId)
            } catch (e: Exception) {
                // 可以添加错误提示
                Log.e("TodoReorderScreen", "保存排序失败", e)
            }
        }
    }
}

private fun todoKey(todo: Todo): Any = todo.id
private fun todoContentType(todo: Todo): Any = "todo_item"

private fun populateItems(
    localTodos: MutableState<List<Todo>>,
    reorderableState: ReorderableLazyListState,
    scope: LazyListScope
) {
    val todos = getLocalTodos(localTodos)

    scope.items(
        count = todos.size,
        key = { index -> todoKey(todos[index]) },
        contentType = { index -> todoContentType(todos[index]) }
    ) { index ->
            val todo = todos[index]
            // The lambda runs with ReorderableItem's scope as receiver, which is where
            // longPressDraggableHandle comes from. That handle makes the whole row start a drag on
            // long press.
            ReorderableItem(
                reorderableState,
                key = todo.id
            ) { isDragging ->
                Row(modifier = Modifier.fillMaxWidth().longPressDraggableHandle(),
                    verticalAlignment = Alignment.CenterVertically) {
                    TodoReorderItem(
                        todo = todo,
                        isDragging = isDragging,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
}

private fun readTodos(ref: State<List<Todo>>): List<Todo> = ref.value
private fun readLocalTodos(ref: MutableState<List<Todo>>): List<Todo> = ref.value
private fun setLocalTodos(ref: MutableState<List<Todo>>, todos: List<Todo>) { ref.value = todos }

@Composable
fun TodoReorderScreen(
    checklistId: Long,
    todoViewModel: TodoViewModel = viewModel(),
    checklistViewModel: ChecklistViewModel = viewModel()
) {
    // Starts from an empty list until the flow emits, which shows the empty message first.
    val todosState = todoViewModel.todosFlow.collectAsState(initial = emptyList())

    // 只获取一级待办事项
    val originalTopLevelTodos = remember(todosState.value) {
        // Recomputed only when the collected list changes. Only entries with a null parentTodoId
        // are kept, so subtasks never appear here.
        readTodos(todosState).filter { it.parentTodoId == null }
    }

    // 使用本地状态来支持拖拽操作
    val localTodos = remember { mutableStateOf<List<Todo>>(emptyList()) }

    // 检查是否有未保存的更改
    val hasChanges = getLocalTodos(localTodos) != originalTopLevelTodos

    // Resets the local order whenever the saved top-level list changes, and drops any unsaved
    // drag. Until this effect runs, localTodos still holds its previous value.
    LaunchedEffect(originalTopLevelTodos) {
        updateLocalTodos(localTodos, originalTopLevelTodos)
    }

    val listState = rememberLazyListState()

    // Called during a drag with the source and target item positions. Removing and then inserting
    // moves one item, for example [A, B, C] with from 0 and to 2 gives [B, C] and then [B, C, A].
    val reorderableState = rememberReorderableLazyListState(listState) { from, to ->
        val list = getLocalTodos(localTodos).toMutableList()
        val removedItem = list.removeAt(from.index)
        list.add(to.index, removedItem)
        updateLocalTodos(localTodos, list)
    }

    val scope = rememberCoroutineScope()
    // Rebuilt when hasChanges or the view models change, so the callback always sees the current
    // hasChanges. localTodos is read at save time, so it needs no key.
    val onSaveComplete = remember(hasChanges, scope, todoViewModel, checklistViewModel, checklistId) {
        {
            saveChanges(hasChanges, scope, todoViewModel, checklistViewModel, checklistId, localTodos)
        }
    }

    LaunchedEffect(checklistId) {
        todoViewModel.loadTodosByChecklistId(checklistId)
    }

    Scaffold(
        topBar = {
            TodoReorderTopBar(
                hasChanges = hasChanges,
                onSaveClick = onSaveComplete
            )
        }
    ) { innerPadding ->
        TodoReorderContent(
            todos = originalTopLevelTodos,
            hasChanges = hasChanges,
            listState = listState,
            reorderableState = reorderableState,
            localTodos = localTodos,
            innerPadding = innerPadding
        )
    }
}
