package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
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
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.ui.viewmodel.HabitsViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import info.dornezo.xianzhi.ui.components.HabitCard
import info.dornezo.xianzhi.ui.components.HabitEditSheet

/** 习惯主页面：活跃 / 归档 两个视图；归档视图不可拖拽排序，也不显示新增按钮。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitsScreen(
    onBack: () -> Unit,
    vm: HabitsViewModel = viewModel(),
    tagVm: TagViewModel = viewModel(),
) {
    val activeHabits by vm.habits.collectAsState()
    val archivedHabits by vm.archivedHabits.collectAsState()
    val todayRecords by vm.records.collectAsState()
    val todosByHabit by vm.todos.collectAsState()
    val tagsByHabit by vm.tags.collectAsState()
    // The initial value is an empty list, so both sheets see no tags until the tag flow first
    // emits.
    val allTags by tagVm.allTags.collectAsState(emptyList())
    // Reload each time the screen enters composition: a sync may have changed the habits.
    LaunchedEffect(true) { vm.loadData() }

    // A true showCreateSheet opens a blank sheet. A non-null editingHabit opens the same sheet
    // filled from that habit. Saving or dismissing resets whichever one opened it.
    var showCreateSheet by remember { mutableStateOf(false) }
    var editingHabit by remember { mutableStateOf<Habit?>(null) }
    // This one flag picks the source list, the title, the archive icon, whether the add button
    // shows and whether cards can be dragged.
    var showArchived by remember { mutableStateOf(false) }

    // 四个 Tab：全天 / 晨间 / 午间 / 晚间
    val tabs = listOf("全天" to Habit.TIME_ALL_DAY, "晨间" to Habit.TIME_MORNING, "午间" to Habit.TIME_AFTERNOON, "晚间" to Habit.TIME_EVENING)
    val pagerScope = rememberCoroutineScope()
    // The page count comes from tabs.size, so the pager has four pages, each matched by index to
    // its tab.
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    val currentTimeOfDay = tabs[pagerState.currentPage].second

    val allHabits = if (showArchived) archivedHabits else activeHabits
    // 拖拽调序用本地副本：拖动时实时调整顺序，松手再写回库；
    // 数据库更新回流后重置，避免和本地乱序打架。
    val localHabits = remember(allHabits) { allHabits.toMutableStateList() }
    // This state belongs to the all-day page only. The reorder state reads item positions from it,
    // so drags work only on the list that uses it.
    val listState = rememberLazyListState()
    // Each move removes the item at from and inserts it at to. For example, [A,B,C] moving 0→2
    // becomes [B,C] and then [B,C,A]. Moves are ignored in the archive view.
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        if (!showArchived) localHabits.add(to.index, localHabits.removeAt(from.index))
    }

    // The button content comes from HabitsScreenLambdas rather than inline lambdas.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (showArchived) "归档习惯" else "习惯打卡") },
                navigationIcon = {
                    IconButton(onClick = onBack, content = HabitsScreenLambdas.navigationIconContent())
                },
                actions = {
                    IconButton(onClick = { showArchived = !showArchived }) {
                        // The icon and its description show the view the button switches to, not
                        // the current one.
                        Icon(
                            if (showArchived) Icons.Default.Unarchive else Icons.Default.Archive,
                            contentDescription = if (showArchived) "查看活跃" else "查看归档",
                        )
                    }
                },
            )
        },
        floatingActionButton = {
            if (!showArchived) {
                // In the archive view the button isn't composed at all.
                FloatingActionButton(
                    onClick = { showCreateSheet = true },
                    content = HabitsScreenLambdas.fabContent(),
                )
            }
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The selected tab follows the pager's current page, so a swipe between pages also
            // moves the indicator.
            PrimaryScrollableTabRow(
                selectedTabIndex = pagerState.currentPage,
                modifier = Modifier.fillMaxWidth(),
                edgePadding = 16.dp,
            ) {
                // A tab click animates the pager inside pagerScope, because animateScrollToPage is
                // a suspend function.
                tabs.forEachIndexed { index, (label, _) ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = {
                            pagerScope.launch { pagerState.animateScrollToPage(index) }
                        },
                        text = { Text(label) },
                    )
                }
            }
            // weight(1f) gives the pager the height left under the tab row within the Column.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().weight(1f),
            ) { page ->
                val (_, timeOfDay) = tabs[page]
                // 全天页：按拖拽本地副本渲染；时段页：全量列表过滤 + 时段筛选
                val displayHabits = if (timeOfDay == Habit.TIME_ALL_DAY) localHabits
                else allHabits.filter { it.timeOfDay == timeOfDay || it.timeOfDay == Habit.TIME_ALL_DAY }
                // The empty message can appear on any page, including the all-day page when the
                // active or archived list is empty.
                if (displayHabits.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("该时段暂无习惯", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    // Time-slot pages each remember their own list state. Only the all-day page
                    // uses listState, which is tied to the reorder state.
                    val pageListState = if (timeOfDay == Habit.TIME_ALL_DAY) listState else rememberLazyListState()
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = pageListState,
                        contentPadding = PaddingValues(top = 8.dp, bottom = 120.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The habit id is the item key, so a card keeps its identity while it
                        // moves. Ids must be unique within a page, because LazyColumn rejects
                        // duplicate keys.
                        items(displayHabits, key = { it.id }) { habit ->
                            val todayRecord = todayRecords[habit.id]
                            val todos = if (habit.habitType == Habit.TYPE_MULTIPLE) todosByHabit[habit.id].orEmpty() else emptyList()
                            val habitTags = tagsByHabit[habit.id].orEmpty()
                            // 全天页且非归档视图时可拖拽排序
                            if (timeOfDay == Habit.TIME_ALL_DAY && !showArchived) {
                                // This key has to equal the LazyColumn item key so the reorder
                                // state can find the item being dragged. In this branch, clicks on
                                // multiple-type habits do nothing; those habits are completed
                                // through onToggleTodo. The archive callback passes the opposite
                                // of the current flag, so one callback archives in one view and
                                // restores in the other. The dragged card gets zIndex 1 so it
                                // draws over its neighbours. When the drag stops, the whole local
                                // order is copied with toList and handed to updateHabitsSortOrder.
                                ReorderableItem(reorderState, key = habit.id) { isDragging ->
                                    HabitCard(
                                        habit = habit,
                                        todayRecord = todayRecord,
                                        todos = todos,
                                        tags = habitTags,
                                        onClick = { if (habit.habitType != Habit.TYPE_MULTIPLE) vm.toggleSingleHabitRecord(habit.id) },
                                        onToggleTodo = { todo, done -> vm.toggleHabitSubItem(habit.id, todo.id, done) },
                                        onLongClick = { editingHabit = habit },
                                        onToggleArchive = { vm.toggleArchiveHabit(habit.id, !habit.isArchived) },
                                        onDelete = { vm.deleteHabit(habit.id) },
                                        isDragging = isDragging,
                                        // The long press drags here; edit stays on the card's button.
                                        longPressToEdit = false,
                                        modifier = Modifier
                                            .zIndex(if (isDragging) 1f else 0f)
                                            .longPressDraggableHandle(
                                                onDragStopped = {
                                                    vm.updateHabitsSortOrder(localHabits.toList())
                                                },
                                            ),
                                    )
                                }
                            } else {
                                // This branch serves the time-slot pages and the archive view.
                                // Here a long press opens the editor, since there is no drag
                                // handle.
                                HabitCard(
                                    habit = habit,
                                    todayRecord = todayRecord,
                                    todos = todos,
                                    tags = habitTags,
                                    onClick = { if (habit.habitType != Habit.TYPE_MULTIPLE) vm.toggleSingleHabitRecord(habit.id) },
                                    onToggleTodo = { todo, done -> vm.toggleHabitSubItem(habit.id, todo.id, done) },
                                    onLongClick = { editingHabit = habit },
                                    onToggleArchive = { vm.toggleArchiveHabit(habit.id, !habit.isArchived) },
                                    onDelete = { vm.deleteHabit(habit.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // onSave passes the sheet's ten values straight to createHabit, then closes the sheet.
    if (showCreateSheet) {
        HabitEditSheet(
            allTags = allTags,
            onDismiss = { showCreateSheet = false },
            onCreateTag = { name, color -> tagVm.createTag(name, color) },
            onSave = { name, desc, habitType, frequencyType, frequencyValue, targetDays, timeOfDay, reminderTime, subItems, tagIds ->
                vm.createHabit(name, desc, habitType, frequencyType, frequencyValue, targetDays, timeOfDay, reminderTime, subItems, tagIds)
                showCreateSheet = false
            },
        )
    }

    editingHabit?.let { habit ->
        val habitTodos = if (habit.habitType == Habit.TYPE_MULTIPLE) todosByHabit[habit.id].orEmpty() else emptyList()
        // Only tag ids go to the sheet. A habit with no tag entry starts with an empty selection.
        val habitTagIds = tagsByHabit[habit.id]?.map { it.id } ?: emptyList()
        // On save, the habit id is read from editingHabit when save is pressed. Clearing it
        // afterwards removes the sheet from composition.
        HabitEditSheet(
            habit = habit,
            todos = habitTodos,
            allTags = allTags,
            habitTagIds = habitTagIds,
            onDismiss = { editingHabit = null },
            onCreateTag = { name, color -> tagVm.createTag(name, color) },
            onSave = { name, desc, habitType, frequencyType, frequencyValue, targetDays, timeOfDay, reminderTime, subItems, tagIds ->
                vm.updateHabit(
                    editingHabit!!.id,
                    name,
                    desc,
                    habitType,
                    frequencyType,
                    frequencyValue,
                    targetDays,
                    timeOfDay,
                    reminderTime,
                    subItems,
                    tagIds,
                )
                editingHabit = null
            },
        )
    }
}
