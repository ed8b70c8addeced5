/*
 * Shows checklists and templates on two tabs, with a row of tag chips that narrows either list and
 * a menu for deleting completed checklists. The tab, menu and dialog flags are remembered locally,
 * while the lists, the tags and the selected tag are collected from the two view models as Compose
 * state, so any emission recomposes the screen. Each list is chosen on every recomposition: the
 * current tab picks checklists or templates, and a non-null selected tag swaps in the view model's
 * filtered flow. The small private helpers at the end only read or write these state holders.
 */
package info.dornezo.xianzhi.ui.screen

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.EditChecklistRoute

/**
 * 清单列表屏幕（包含模板）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChecklistsScreen(
    onBack: () -> Unit,
    viewModelFactory: ChecklistViewModelFactory = ChecklistViewModelFactory(
        LocalContext.current.applicationContext as Application
    ),
    checklistViewModel: ChecklistViewModel = viewModel(factory = viewModelFactory),
    tagViewModel: TagViewModel = viewModel()
) {
    // Tab index 0 is the checklist tab and 1 is the template tab; the title, FAB, menu and list
    // branches all compare against these two numbers. Because it uses remember rather than
    // rememberSaveable, it resets to 0 when the composition is recreated.
    val selectedTab = remember { mutableStateOf(0) }
    // Controls whether the overflow DropdownMenu is expanded; every menu item sets it back to
    // false before acting.
    val showMenu = remember { mutableStateOf(false) }
    // Set by the menu's delete item and cleared by either dialog button or by dismissal; the
    // dialog is composed only while it is true.
    val showDeleteDialog = remember { mutableStateOf(false) }

    // 收集所有数据
    val checklists = checklistViewModel.allChecklistsFlow.collectAsState(initial = listOf<Checklist>())
    // Each collectAsState starts from an empty list, so the first frame shows the empty-state text
    // until the flow emits.
    val templates = checklistViewModel.templatesFlow.collectAsState(initial = listOf<Checklist>())
    // Tags come from a separate TagViewModel, which is obtained with the default viewModel()
    // factory rather than the checklist factory.
    val tags = tagViewModel.allTags.collectAsState(initial = listOf<Tag>())
    // The selected tag is read from the view model, not kept as local state. The chips, the filter
    // row and the list choice all follow selectTag.
    val selectedTag = checklistViewModel.selectedTagFlow.collectAsState(initial = null)
    // The filtered flows are collected all the time, but their values are shown only while a tag
    // is selected.
    val checklistsByTag = checklistViewModel.filteredChecklistsFlow.collectAsState(initial = listOf<Checklist>())
    // Templates get their own filtered flow, so switching tabs with a tag selected needs no new
    // query from this screen.
    val templatesByTag = checklistViewModel.filteredTemplatesFlow.collectAsState(initial = listOf<Checklist>())

    // 加载数据
    LaunchedEffect(true) {
        // The key is the constant true, so the three loads run once when the screen enters
        // composition, not on each recomposition.
        checklistViewModel.loadChecklists()
        checklistViewModel.loadTemplates()
        tagViewModel.loadAllTags()
    }

    // The dialog is composed outside the Scaffold, at the end of this function, so it overlays the
    // whole screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (getTabIndex(selectedTab) == 0) "我的清单" else "模板") },
                actions = {
                    IconButton(onClick = { setBooleanState(showMenu, true) }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "更多")
                    }
                    DropdownMenu(
                        expanded = getBooleanState(showMenu),
                        onDismissRequest = { setBooleanState(showMenu, false) }
                    ) {
                        // The delete item is offered only on the checklist tab and only if the
                        // unfiltered checklist list holds at least one completed entry. Because
                        // the check ignores the tag filter, it can appear even when no completed
                        // checklist is visible under the current tag.
                        if (getTabIndex(selectedTab) == 0 && getChecklists(checklists).any { it.isCompleted }) {
                            DropdownMenuItem(
                                text = { Text("删除已完成清单") },
                                onClick = {
                                    setBooleanState(showMenu, false)
                                    setDialogShown(showDeleteDialog, true)
                                }
                            )
                        }
                        // Clearing the filter is always listed, even when no tag is selected; in
                        // that case it calls selectTag(null) again.
                        DropdownMenuItem(
                            text = { Text("清除筛选") },
                            onClick = {
                                setBooleanState(showMenu, false)
                                checklistViewModel.selectTag(null)
                            }
                        )
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    if (getTabIndex(selectedTab) == 0) {
                        // The two routes differ only in the template mode, which is chosen by the
                        // current tab.
                        AppNavigator.navigate(EditChecklistRoute(-1, false))
                    } else {
                        // The create button always passes -1 as the id, while the cards below pass
                        // the id of an existing checklist.
                        AppNavigator.navigate(EditChecklistRoute(-1, true))
                    }
                }
            ) {
                // The content description follows the same tab check as the click handler, so
                // screen readers hear the action the button will take.
                Icon(
                    Icons.Default.Add,
                    contentDescription = if (getTabIndex(selectedTab) == 0) "新建清单" else "新建模板"
                )
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // selectedTabIndex only places the indicator; the tabs must keep the order 0 then 1 to
            // match the index each onClick writes.
            TabRow(
                selectedTabIndex = getTabIndex(selectedTab)
            ) {
                Tab(
                    selected = getTabIndex(selectedTab) == 0,
                    onClick = { setTabIndex(selectedTab, 0) },
                    text = { Text("清单") }
                )
                Tab(
                    selected = getTabIndex(selectedTab) == 1,
                    onClick = { setTabIndex(selectedTab, 1) },
                    text = { Text("模板") }
                )
            }

            // Gives a fixed 8dp gap between the tab row and the chip row.
            Spacer(modifier = Modifier.height(8.dp))

            // 标签筛选器
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Reading the tag state here ties the chip row to tag emissions, so adding or
                // removing a tag rebuilds the chips.
                val tagList = getTags(tags)
                items(tagList) { tag ->
                    val isSelected = getSelectedTag(selectedTag) == tag
                    // A chip counts as selected when its tag equals the view model's selected tag
                    // under ==. Tapping a selected chip sends null, which clears the filter, and
                    // tapping any other chip replaces the selection, so at most one tag is active.
                    FilterChip(
                        selected = isSelected,
                        onClick = { checklistViewModel.selectTag(if (isSelected) null else tag) },
                        label = { Text(tag.name) }
                    )
                }
            }

            // 当前选中的标签信息
            val selectedTagValue = getSelectedTag(selectedTag)
            // This row exists only while a tag is selected; it repeats the chip selection as text
            // with a second way to clear it.
            selectedTagValue?.let { tag ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "已筛选: ${tag.name}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    IconButton(onClick = { checklistViewModel.selectTag(null) }) {
                        // A null content description means screen readers get no label for this
                        // close icon.
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }

            // weight(1f) gives the list all the height left below the tabs, chips and filter row,
            // so it scrolls within that space.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp)
            ) {
                // 根据 Tab 和标签筛选，显示不同的数列表
                val filteredList = if (getTabIndex(selectedTab) == 0) {
                    // Example: on tab 0 with a tag selected, the list comes from checklistsByTag.
                    // On tab 0 with no tag, it is the full checklist list, and tab 1 follows the
                    // same pattern with templates.
                    if (getSelectedTag(selectedTag) != null) getTaggedChecklists(checklistsByTag) else getChecklists(checklists)
                } else {
                    if (getSelectedTag(selectedTag) != null) getTaggedTemplates(templatesByTag) else getTemplates(templates)
                }

                // An empty result renders a single item holding the message instead of the headers
                // and cards.
                if (filteredList.isEmpty()) {
                    item {
                        // 显示空状态
                        val emptyText = when {
                            // The tag case is checked first, so an empty result under a tag shows
                            // this message on either tab. For example, an empty template tab with
                            // a tag selected shows it rather than the no-templates text.
                            getSelectedTag(selectedTag) != null -> "该标签下暂无内容"
                            getTabIndex(selectedTab) == 0 -> "暂无清单"
                            else -> "暂无模板"
                        }
                        Text(
                            text = emptyText,
                            modifier = Modifier.padding(vertical = 32.dp)
                        )
                    }
                } else {
                    // 按完成状态分组显示
                    if (getTabIndex(selectedTab) == 0) {
                        // 分离进行中和已完成的清单
                        val inProgressChecklists = filteredList.filter { !it.isCompleted }
                        // The list is split in two passes, and each group keeps the order the flow
                        // produced.
                        val completedChecklists = filteredList.filter { it.isCompleted }

                        // 显示进行中的清单
                        if (inProgressChecklists.isNotEmpty()) {
                            // A header is added only when its group has entries, so an empty group
                            // shows neither header nor cards.
                            item {
                                Text(
                                    text = "进行中",
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                            }

                            // No key is given to items, so the list tracks rows by position; when
                            // a checklist moves between groups, the rows after it shift.
                            items(inProgressChecklists) { checklist ->
                                Card(
                                    onClick = {
                                        AppNavigator.navigate(EditChecklistRoute(checklist.id, false))
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                ) {
                                    // Cards show only the name; completion is shown by the group a
                                    // card sits in, not on the card.
                                    Text(text = checklist.name, modifier = Modifier.padding(16.dp))
                                }
                            }
                        }

                        // 显示已完成的清单
                        if (completedChecklists.isNotEmpty()) {
                            item {
                                Text(
                                    text = "已完成",
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                            }

                            // Completed cards open the same edit route as in-progress ones, with
                            // the template mode set to false.
                            items(completedChecklists) { checklist ->
                                Card(
                                    onClick = {
                                        AppNavigator.navigate(EditChecklistRoute(checklist.id, false))
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                ) {
                                    // Same card layout as the in-progress group.
                                    Text(text = checklist.name, modifier = Modifier.padding(16.dp))
                                }
                            }
                        }
                    } else {
                        // 模板列表正常显示
                        items(filteredList) { checklist ->
                            Card(
                                onClick = {
                                    AppNavigator.navigate(EditChecklistRoute(checklist.id, false))
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                            ) {
                                // Template cards also show only the name.
                                Text(text = checklist.name, modifier = Modifier.padding(16.dp))
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog can only be opened from the delete menu item, which is offered only on the
    // checklist tab.
    if (isDialogShown(showDeleteDialog)) {
        XianzhiDialog(
            onDismissRequest = { dismissDialog(showDeleteDialog) },
            title = "删除已完成清单"
        ) {
            // The warning says the deletion cannot be undone. The confirm button calls
            // deleteAllCompletedChecklists, with no tag argument.
            Text("确定要删除所有已完成的清单吗？此操作无法撤销。")

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weighted spacer takes up the free width, which pushes the two buttons to the
                // end of the row.
                Spacer(modifier = Modifier.weight(1f))

                // Cancel clears the same flag that onDismissRequest clears, so both close the
                // dialog without deleting.
                TextButton(onClick = { setDialogShown(showDeleteDialog, false) }) {
                    Text("取消")
                }
                // The delete is requested before the dialog is hidden. Any change to the lists
                // then reaches the screen through the collected flows.
                TextButton(
                    onClick = {
                        checklistViewModel.deleteAllCompletedChecklists()
                        setDialogShown(showDeleteDialog, false)
                    }
                ) {
                    Text("删除")
                }
            }
        }
    }
}

// ========== 状态读写辅助函数 ==========

private fun getTabIndex(state: MutableState<Int>): Int = state.value
/**
 * These helpers only read or write value with no extra logic, so inlining them leaves behaviour
 * unchanged.
 */
private fun setTabIndex(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Used for the menu flag. It behaves exactly like the dialog helpers below, which exist as
 * separately named pairs.
 */
private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reading value during composition subscribes the caller, so setting the flag to true recomposes
 * and shows the dialog.
 */
private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value
private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Equivalent to setDialogShown(state, false); onDismissRequest uses this, while the buttons call
 * the setter directly.
 */
private fun dismissDialog(state: MutableState<Boolean>) = setDialogShown(state, false)

/**
 * The State readers return whatever value was last collected, which is the empty list or null
 * until the flow emits.
 */
private fun getTemplates(state: State<List<Checklist>>): List<Checklist> = state.value
private fun getTags(state: State<List<Tag>>): List<Tag> = state.value
/**
 * Called repeatedly during one composition; each call reads the same current value.
 */
private fun getSelectedTag(state: State<Tag?>): Tag? = state.value
/**
 * Both tagged readers return the filtered flow's latest list unchanged; the caller decides when
 * that list is shown.
 */
private fun getTaggedChecklists(state: State<List<Checklist>>): List<Checklist> = state.value
private fun getTaggedTemplates(state: State<List<Checklist>>): List<Checklist> = state.value
