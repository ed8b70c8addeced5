package info.dornezo.xianzhi.ui.screen

import android.graphics.Color
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.HabitsViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import info.dornezo.xianzhi.ui.components.ConfirmDialog
import info.dornezo.xianzhi.ui.components.HabitEditSheet
import info.dornezo.xianzhi.ui.components.RoundedCard
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/**
 * TopAppBar is marked experimental in Material 3 and FlowRow in the foundation layout API, so both
 * opt-ins are required to use them here.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HabitDetailScreen(
    habitId: Long,
    viewModel: HabitsViewModel = viewModel(),
    tagViewModel: TagViewModel = viewModel()
) {
    // Each flow is collected as Compose state, so any emission recomposes the screen; the maps
    // below are looked up by habitId rather than filtered.
    val allHabits by viewModel.habits.collectAsState()
    val otherAllHabits by viewModel.otherHabits.collectAsState()
    val recordsMap by viewModel.records.collectAsState()
    val allTodosMap by viewModel.todos.collectAsState()
    val habitTagsMap by viewModel.tags.collectAsState()
    // The tag flow gets an explicit empty initial value, so the edit sheet sees an empty tag list
    // until the first emission arrives.
    val tagList by tagViewModel.tags.collectAsState(initial = emptyList())

    // The habit is searched in habits first and then in otherHabits, so an id in either list
    // resolves. The remember keys redo the lookup whenever either list or the id changes, and the
    // result is null while neither list contains the id.
    val habit = remember(allHabits, otherAllHabits, habitId) {
        allHabits.find { it.id == habitId } ?: otherAllHabits.find { it.id == habitId }
    }
    // Null when the map has no record for this habit; the progress text below treats that as zero
    // completed or not done.
    val record = recordsMap[habitId]
    val todos = allTodosMap[habitId] ?: emptyList()
    val tags = habitTagsMap[habitId] ?: emptyList()

    // These flags are held with remember, not rememberSaveable, so they reset on configuration
    // change. Each is set from the menu and cleared by its overlay's dismiss or action.
    var editSheetVisible by remember { mutableStateOf(false) }
    var deleteDialogVisible by remember { mutableStateOf(false) }

    var menuExpanded by remember { mutableStateOf(false) }
    // History starts empty, so the empty-history row shows until the first load finishes.
    var historyRecords by remember { mutableStateOf<List<HabitRecord>>(emptyList()) }

    // Keyed on both the id and today's record. When the record object changes, for example after a
    // check-in, the running load is cancelled and history is fetched again.
    LaunchedEffect(habitId, record) {
        historyRecords = viewModel.getHabitHistory(habitId)
    }

    // This state is shared by the LazyColumn and the collapse calculation, which is why it is
    // created here and not inside the list.
    val habitDetailListState = rememberLazyListState()
    val density = LocalDensity.current
    // Only the difference of these two heights is used, as the scroll distance over which the
    // header fully collapses.
    val maxHeaderHeight = 220.dp
    val minHeaderHeight = 72.dp

    // derivedStateOf reads the list state inside its block. The fraction is recomputed on every
    // scroll, but readers recompose only when the resulting value changes.
    val collapseFraction by remember {
        derivedStateOf {
            if (habitDetailListState.firstVisibleItemIndex == 0) {
                // The first 20 px of scroll are ignored before collapsing starts. For example, at
                // density 2 the range is (220 − 72) dp = 296 px, so an offset of 168 px gives (168
                // − 20) / 296 = 0.5.
                val offset = habitDetailListState.firstVisibleItemScrollOffset.toFloat()
                val maxOffsetPx = with(density) { (maxHeaderHeight - minHeaderHeight).toPx() }
                (offset - 20f).coerceAtLeast(0f) / maxOffsetPx
            } else {
                // Once the header item has scrolled fully off screen, the header counts as fully
                // collapsed.
                1f
            }.coerceIn(0f, 1f)
        }
    }

    // The 1.2 factor makes the contents fade out before the collapse completes. At fraction 0.5
    // the target alpha is 0.4, and it reaches 0 at about 0.83; the clamp keeps it from going
    // negative.
    val contentAlpha by animateFloatAsState(
        targetValue = (1f - collapseFraction * 1.2f).coerceAtLeast(0f),
        animationSpec = tween(150, easing = FastOutSlowInEasing),
        label = "contentAlpha"
    )

    // The radius runs from 16 dp when expanded to 8 dp when collapsed; at fraction 0.5 it targets
    // 12 dp.
    val cardCornerRadius by animateDpAsState(
        targetValue = 16.dp - (8.dp * collapseFraction),
        animationSpec = tween(150, easing = FastOutSlowInEasing),
        label = "cardCornerRadius"
    )

    // contentWindowInsets keeps only the top system-bar inset. innerPadding therefore carries the
    // top bar and status bar height, while the bottom navigation-bar inset is added by hand to the
    // list padding.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = habit?.title ?: "加载中...",
                        modifier = Modifier.basicMarquee(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                navigationIcon = HabitDetailLambdas.navigationIcon,
                actions = {
                    IconButton(
                        onClick = { menuExpanded = true },
                        content = HabitDetailLambdas.moreIcon
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) {
                        // This item opens the edit sheet.
                        DropdownMenuItem(
                            text = HabitDetailLambdas.editMenuText,
                            onClick = {
                                menuExpanded = false
                                editSheetVisible = true
                            },
                            leadingIcon = HabitDetailLambdas.editMenuIcon
                        )
                        // Only opens the confirmation dialog; the delete itself happens in the
                        // dialog's confirm handler.
                        DropdownMenuItem(
                            text = HabitDetailLambdas.deleteMenuText,
                            onClick = {
                                menuExpanded = false
                                deleteDialogVisible = true
                            },
                            leadingIcon = HabitDetailLambdas.deleteMenuIcon
                        )
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top)
    ) { innerPadding ->
        if (habit != null) {
            // The extra 80 dp on top of the navigation-bar inset leaves empty space after the last
            // row, so it can scroll clear of the bottom edge.
            val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()
            val contentPadding = PaddingValues(
                start = 16.dp,
                top = innerPadding.calculateTopPadding(),
                end = 16.dp,
                bottom = navigationBarPadding.calculateBottomPadding() + 80.dp
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = habitDetailListState,
                contentPadding = contentPadding,
                content = {
                    // Header card; its corner radius and content alpha follow the scroll position
                    item {
                        // clipToBounds keeps the card's children from drawing outside the card's
                        // bounds.
                        RoundedCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clipToBounds(),
                            cornerRadius = cardCornerRadius
                        ) {
                            // Alpha is applied to each child through graphicsLayer rather than to
                            // the card. The card's background stays visible while its contents
                            // fade.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp)
                            ) {
                                Text(
                                    text = habit.title,
                                    modifier = Modifier.graphicsLayer { alpha = contentAlpha },
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // isNullOrEmpty rules out both null and empty, which is what makes
                                // the non-null assertion below hold.
                                if (!habit.description.isNullOrEmpty()) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(
                                        text = habit.description!!,
                                        modifier = Modifier.graphicsLayer { alpha = contentAlpha },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                                if (tags.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(12.dp))
                                    FlowRow(
                                        modifier = Modifier.graphicsLayer { alpha = contentAlpha },
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // Each chip uses the tag's own color: full-strength text
                                        // over a 20% tint of the same color.
                                        for (tag in tags) {
                                            // Color.parseColor throws IllegalArgumentException for
                                            // a string it cannot parse. In that case the chip
                                            // falls back to the theme's primary color and the
                                            // screen still renders.
                                            val tagColor = try {
                                                ComposeColor(Color.parseColor(tag.color))
                                            } catch (e: Exception) {
                                                MaterialTheme.colorScheme.primary
                                            }
                                            Surface(
                                                shape = RoundedCornerShape(6.dp),
                                                color = tagColor.copy(alpha = 0.2f)
                                            ) {
                                                Text(
                                                    text = tag.name,
                                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                                    color = tagColor,
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                            }
                                        }
                                    }
                                }
                                Spacer(modifier = Modifier.height(16.dp))
                                val progress = if (habit.habitType == Habit.TYPE_MULTIPLE) {
                                    "${record?.completedCount ?: 0}/${todos.size}"
                                } else if (record != null && record.isCompleted) {
                                    "已完成"
                                } else {
                                    "未完成"
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .graphicsLayer { alpha = contentAlpha },
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "今日进度: $progress",
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // Any frequency code other than the three known constants
                                    // shows the unknown label instead of failing.
                                    val frequencyText = when (habit.frequencyType) {
                                        Habit.FREQ_DAILY -> "每天"
                                        Habit.FREQ_WEEKLY -> "每周"
                                        Habit.FREQ_CUSTOM -> "自定义"
                                        else -> "未知"
                                    }
                                    // The frequency badge sits inside the faded Row, so it fades
                                    // together with the progress text.
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(MaterialTheme.colorScheme.secondaryContainer)
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = frequencyText,
                                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                    }

                    item(content = HabitDetailLambdas.afterHeaderItem)

                    when (habit.habitType) {
                        Habit.TYPE_MULTIPLE -> {
                            if (todos.isEmpty()) {
                                item(content = HabitDetailLambdas.emptyTodosItem)
                            } else {
                                item(content = HabitDetailLambdas.todosHeaderItem)
                                item(content = HabitDetailLambdas.todosSubheaderItem)
                                items(
                                    items = todos,
                                    key = { it.id }
                                ) { todo ->
                                    TodoItemRow(
                                        todo = todo,
                                        record = record,
                                        habit = habit,
                                        habitsViewModel = viewModel
                                    )
                                }
                            }
                        }
                        else -> {
                            item(content = HabitDetailLambdas.simpleHabitItem)
                        }
                    }

                    item(content = HabitDetailLambdas.historyHeaderItem)

                    item(content = HabitDetailLambdas.historySubheaderItem)

                    if (historyRecords.isEmpty()) {
                        item(content = HabitDetailLambdas.emptyHistoryItem)
                    } else {
                        // History rows are not keyed, so Compose matches them by position. Inside
                        // this lambda, record names each historical entry, not today's record from
                        // above.
                        items(historyRecords) { record ->
                            HabitRecordListItem(record = record, habit = habit)
                        }
                    }
                }
            )
        } else {
            // Shown whenever the lookup returns null, whether the id is unknown or the lists do
            // not yet contain it.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("打卡项不存在")
            }
        }

        // --- 编辑打卡项弹出层 ---
        if (editSheetVisible && habit != null) {
            // The tag ids come from the same map as the header chips, so the sheet opens with the
            // habit's current tags selected.
            val selectedTagIds = habitTagsMap[habit.id]?.map { it.id } ?: emptyList()
            HabitEditSheet(
                habit = habit,
                todos = todos,
                allTags = tagList,
                habitTagIds = selectedTagIds,
                onDismiss = { editSheetVisible = false },
                onCreateTag = { name, color -> tagViewModel.createTag(name, color) },
                onSave = { title, desc, habitType, frequencyType, frequencyValue, targetDays, timeOfDay, reminderTime, subItems, tagIds ->
                    viewModel.updateHabit(
                        habit.id,
                        title,
                        desc,
                        habitType,
                        frequencyType,
                        frequencyValue,
                        targetDays,
                        timeOfDay,
                        reminderTime,
                        subItems,
                        tagIds
                    )
                    editSheetVisible = false
                }
            )
        }

        // --- 删除确认框 ---
        if (deleteDialogVisible && habit != null) {
            // On confirm, the habit is deleted, the dialog flag is cleared, and the top back-stack
            // entry is popped. The ?. call and removeLastOrNull mean nothing is popped when the
            // back stack is null or empty.
            ConfirmDialog(
                onDismissRequest = { deleteDialogVisible = false },
                title = "确认删除？",
                text = "确定要彻底删除该习惯吗？此操作无法恢复。",
                confirmText = "删除",
                isDanger = true,
                onConfirm = {
                    viewModel.deleteHabit(habit.id)
                    deleteDialogVisible = false
                    AppNavigator.backStack?.removeLastOrNull()
                }
            )
        }
    }
}
