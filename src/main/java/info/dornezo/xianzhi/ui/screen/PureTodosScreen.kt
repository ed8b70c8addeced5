package info.dornezo.xianzhi.ui.screen

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.ui.components.TodoItem
import info.dornezo.xianzhi.ui.components.UnifiedTodoDialog
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.EditPureTodoRoute
import info.dornezo.xianzhi.ui.viewmodel.PureTodoViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import kotlinx.coroutines.launch

/** 单个分页的待办列表，列表为空时显示提示 */
@Composable
fun PureTodoPageContent(
    todos: List<Todo>,
    tagsByTodoId: Map<Long, List<Tag>> = emptyMap(),
    page: Int,
    onToggle: (Todo) -> Unit,
    onDelete: (Todo) -> Unit,
    onEdit: (Todo) -> Unit,
    onToggleExpand: (Todo) -> Unit,
    onAddSubTodo: (Todo) -> Unit,
    onClick: (Todo) -> Unit,
) {
    // The box fills the page so the empty hint can be centred with align(Center) while a non-empty
    // list still starts at the top-left.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        if (todos.isEmpty()) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The first line depends only on the page index: 0 gives the pending message, 1
                // the completed message, and any other index, including 2 for "all", falls to the
                // generic text.
                Text(
                    text = when (page) {
                        0 -> "暂无未完成的待办"
                        1 -> "暂无已完成的待办"
                        else -> "暂无待办"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "点击右下角的 + 按钮创建第一个待办",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // The Scaffold below only applies top system insets, so the list must add the
            // navigation-bar height itself.
            val navInsets = WindowInsets.navigationBars.asPaddingValues()
            // An extra 80dp is reserved below the last item, so with a 48dp navigation bar the
            // bottom padding is 128dp.
            val bottomPadding = navInsets.calculateBottomPadding() + 80.dp
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 0.dp,
                    end = 16.dp,
                    bottom = bottomPadding
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(todos) { todo ->
                    TodoItem(
                        todo = todo,
                        tags = tagsByTodoId[todo.id].orEmpty(),
                        onToggle = onToggle,
                        onDelete = onDelete,
                        onAddSubTodo = onAddSubTodo,
                        onToggleExpand = onToggleExpand,
                        onEdit = onEdit,
                        onClick = onClick
                    )
                }
            }
        }
    }
}

/** 纯待办页面：分页展示未完成、已完成和全部待办 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PureTodosScreen(
    onBack: () -> Unit,
    pureTodoViewModel: PureTodoViewModel = viewModel<PureTodoViewModel>(),
    tagViewModel: TagViewModel = viewModel<TagViewModel>()
) {
    // The context is captured here because the Toast inside the error effect runs outside
    // composition and cannot read LocalContext there.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val allTodos by pureTodoViewModel.allTodos.collectAsState()
    val pendingTodos by pureTodoViewModel.pendingTodosFlow.collectAsState()
    val completedTodos by pureTodoViewModel.completedTodosFlow.collectAsState()
    val todoStats by pureTodoViewModel.counts.collectAsState()
    val loading by pureTodoViewModel.loading.collectAsState()
    val errorMessage by pureTodoViewModel.errorMessage.collectAsState()
    val selectedTag by pureTodoViewModel.selectedTag.collectAsState()
    // The empty-list initial value is what renders until the tags flow first emits, so the chip
    // row can start empty.
    val tags by tagViewModel.tags.collectAsState(emptyList())
    val tagsByTodoId by pureTodoViewModel.todoTagsMap.collectAsState()

    // The key never changes, so the tag error is cleared and the todos reloaded (a sync may have
    // changed them) once when this screen enters composition, not on every recomposition.
    LaunchedEffect(true) {
        tagViewModel.clearError()
        pureTodoViewModel.loadPureTodos()
    }

    // 页面状态：0=未完成, 1=已完成, 2=全部
    val pagerState = rememberPagerState(pageCount = { 3 })

    // 对话框状态
    var showAddDialog by remember { mutableStateOf(false) }
    var showAddSubTodoDialog by remember { mutableStateOf(false) }
    var showEditTodoDialog by remember { mutableStateOf(false) }
    var parentTodoForSub by remember { mutableStateOf<Todo?>(null) }
    var todoToEdit by remember { mutableStateOf<Todo?>(null) }

    // Keyed on the message. After the toast, clearError presumably sets it back to null, which
    // restarts this effect with nothing to show. A later error, even with the same text, then
    // changes the key again and shows a new toast.
    LaunchedEffect(errorMessage) {
        errorMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            pureTodoViewModel.clearError()
        }
    }

    // 页面切换时不做任何处理
    LaunchedEffect(pagerState.currentPage) {
    }

    // Limiting contentWindowInsets to the top means the inner padding has no bottom system inset,
    // which is why PureTodoPageContent adds it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("待办")
                        // For example, a pair of (5, 2) reads as five items in total, two of them
                        // completed.
                        Text(
                            "共${todoStats.first}项，已完成${todoStats.second}项",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog = true }) {
                Icon(imageVector = Icons.Default.Add, contentDescription = "添加待办")
            }
        },
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Tab 切换：未完成 / 已完成 / 全部
            PrimaryTabRow(
                selectedTabIndex = pagerState.currentPage,
                modifier = Modifier.fillMaxWidth()
            ) {
                // scrollToPage is a suspend call, so it runs in the remembered scope and jumps
                // straight to the page without animation.
                Tab(
                    selected = pagerState.currentPage == 0,
                    onClick = { scope.launch { pagerState.scrollToPage(0) } },
                    text = { Text("未完成 (${pendingTodos.size})") }
                )
                Tab(
                    selected = pagerState.currentPage == 1,
                    onClick = { scope.launch { pagerState.scrollToPage(1) } },
                    text = { Text("已完成 (${completedTodos.size})") }
                )
                Tab(
                    selected = pagerState.currentPage == 2,
                    onClick = { scope.launch { pagerState.scrollToPage(2) } },
                    text = { Text("全部 (${allTodos.size})") }
                )
            }

            // 标签筛选行
            LazyRow(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 标签筛选
                items(tags) { tag ->
                    FilterChip(
                        selected = selectedTag?.id == tag.id,
                        onClick = {
                            pureTodoViewModel.selectTag(
                                if (selectedTag?.id == tag.id) null else tag
                            )
                        },
                        label = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon size is limited to 16dp in height so it lines up with
                                // the label text in the chip.
                                Icon(
                                    imageVector = Icons.Default.Tag,
                                    contentDescription = null,
                                    modifier = Modifier.height(16.dp)
                                )
                                // The chip is selected when its id equals the selected tag's id.
                                // Tapping the selected chip passes null to selectTag, which clears
                                // the filter, and tapping any other chip selects that tag.
                                Text(tag.name)
                            }
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.tertiaryContainer,
                            selectedLabelColor = MaterialTheme.colorScheme.onTertiaryContainer
                        )
                    )
                }
            }

            // 页面内容
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                when {
                    // While loading is true every pager page, including the ones off screen, shows
                    // only the spinner instead of its list.
                    loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }

                    else -> {
                        val currentTodos = when (page) {
                            0 -> pendingTodos
                            1 -> completedTodos
                            else -> allTodos
                        }
                        PureTodoPageContent(
                            todos = currentTodos,
                            tagsByTodoId = tagsByTodoId,
                            page = page,
                            onToggle = { todo -> pureTodoViewModel.updateTodoStatus(todo.id, !todo.isCompleted) },
                            onDelete = { todo -> pureTodoViewModel.deletePureTodo(todo.id) },
                            onAddSubTodo = {
                                parentTodoForSub = it
                                showAddSubTodoDialog = true
                            },
                            onToggleExpand = { todo ->
                                pureTodoViewModel.toggleTodoExpansion(todo.id)
                            },
                            onEdit = {
                                todoToEdit = it
                                showEditTodoDialog = true
                            },
                            onClick = { todo -> AppNavigator.navigate(EditPureTodoRoute(todo.id)) }
                        )
                    }
                }
            }
        }
    }

    // 添加待办对话框
    if (showAddDialog) {
        // The dialog closes as soon as createPureTodo is called, without waiting for any result.
        // Errors reach the user only through errorMessage and the toast effect.
        UnifiedTodoDialog(
            onDismiss = { showAddDialog = false },
            onSubmit = { title, description, tagIds ->
                pureTodoViewModel.createPureTodo(
                    title = title,
                    description = description,
                    tagIds = tagIds
                )
                showAddDialog = false
            },
            title = "添加待办",
            type = TodoType.PURE_TODO
        )
    }

    // 添加子项对话框
    if (showAddSubTodoDialog && parentTodoForSub != null) {
        // The outer null check allows the non-null assertions inside. In onSubmit the parent id is
        // read before parentTodoForSub is set to null, and reversing those steps would make the
        // assertion throw.
        UnifiedTodoDialog(
            onDismiss = {
                showAddSubTodoDialog = false
                parentTodoForSub = null
            },
            onSubmit = { title, description, tagIds ->
                pureTodoViewModel.createChildPureTodo(
                    parentTodoId = parentTodoForSub!!.id,
                    title = title,
                    description = description,
                    tagIds = tagIds
                )
                showAddSubTodoDialog = false
                parentTodoForSub = null
            },
            title = "添加子项",
            parentTodo = parentTodoForSub!!,
            type = TodoType.PURE_TODO
        )
    }

    // 编辑待办对话框
    if (showEditTodoDialog && todoToEdit != null) {
        UnifiedTodoDialog(
            todo = todoToEdit!!,
            onDismiss = {
                showEditTodoDialog = false
                todoToEdit = null
            },
            onSubmit = { title, description, tagIds ->
                todoToEdit?.let { todo ->
                    pureTodoViewModel.updatePureTodo(
                        todoId = todo.id,
                        title = title,
                        description = description,
                        tagIds = tagIds
                    )
                }
                showEditTodoDialog = false
                todoToEdit = null
            },
            title = "编辑待办"
        )
    }
}
