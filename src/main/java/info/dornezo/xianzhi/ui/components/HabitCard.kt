/*
 * Draws one habit as a list card: the title, a time-of-day line with an optional reminder, today's
 * state, one check box row per sub-item, tag chips and a row of action buttons. The card keeps no
 * state of its own. Completion is read only from todayRecord, through isSubItemDone for sub-items,
 * and every change goes out through the callbacks. The edit button reuses onLongClick, so editing
 * still works when longPressToEdit is off. The detail button navigates by itself through
 * AppNavigator instead of using a callback.
 */
package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.HabitDetailRoute
import info.dornezo.xianzhi.ui.screen.isSubItemDone

/**
 * Indexed by habit.timeOfDay, in the same order as the time-of-day chips of the edit sheet; an
 * index outside 0..3 shows the first entry.
 */
private val timeOfDayNames = listOf("全天", "晨间", "午间", "晚间")

/**
 * A habit with today's state: done, or x/y sub-items with their check boxes. A tap checks in, a
 * long press edits (unless longPressToEdit is off, where a long press drags the card); the
 * buttons open the detail, edit, archive and delete.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HabitCard(
    habit: Habit,
    todayRecord: HabitRecord?,
    todos: List<Todo>,
    tags: List<Tag>,
    onClick: () -> Unit,
    onToggleTodo: (Todo, Boolean) -> Unit,
    onLongClick: () -> Unit,
    onToggleArchive: () -> Unit,
    onDelete: () -> Unit,
    isDragging: Boolean = false,
    modifier: Modifier = Modifier,
    longPressToEdit: Boolean = true,
) {
    // A null record, with nothing logged today, counts as not done. The card colour follows this
    // flag for both habit types, even though multi habits show x/y instead of the icon.
    val done = todayRecord?.isCompleted == true
    // When longPressToEdit is false, a null onLongClick leaves the long press to whatever the
    // caller's modifier handles, such as a drag. The elevation rises from 1 to 8 dp while
    // isDragging is true.
    Card(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = if (longPressToEdit) onLongClick else null),
        colors = CardDefaults.cardColors(
            containerColor = if (done) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isDragging) 8.dp else 1.dp)
    ) {
        Column(modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take the width that is left, which pushes the
                // status to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(habit.title, style = MaterialTheme.typography.titleMedium)
                    // For example, timeOfDay 2 with reminderTime "07:30" shows 午间 · 提醒 07:30,
                    // while a null reminder adds nothing.
                    Text(
                        timeOfDayNames.getOrElse(habit.timeOfDay) { timeOfDayNames[0] } +
                            (habit.reminderTime?.let { " · 提醒 $it" } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (habit.habitType == Habit.TYPE_MULTIPLE) {
                    Text("${todos.count { isSubItemDone(todayRecord, it.id) }}/${todos.size}")
                } else {
                    Icon(
                        if (done) Icons.Default.CheckCircle else Icons.Outlined.CheckCircleOutline,
                        contentDescription = if (done) "已完成" else "未完成",
                        tint = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The check box shows the state stored in todayRecord and only reports the requested
            // change. It flips only after the caller updates the record and recomposes the card.
            todos.forEach { todo ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled for archived habits, so their sub-items cannot be checked off,
                    // though tapping the card still calls onClick.
                    Checkbox(
                        checked = isSubItemDone(todayRecord, todo.id),
                        onCheckedChange = { onToggleTodo(todo, it) },
                        enabled = !habit.isArchived
                    )
                    Text(todo.title, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    tags.forEach { TagChip(tag = it) }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Calls the same callback as a long press, so editing stays available when
                // longPressToEdit is false.
                IconButton(onClick = onLongClick) {
                    Icon(Icons.Default.Edit, contentDescription = "编辑")
                }
                // The icon and label flip with isArchived; the callback decides which way the
                // habit moves.
                IconButton(onClick = onToggleArchive) {
                    Icon(
                        if (habit.isArchived) Icons.Default.Unarchive else Icons.Default.Archive,
                        contentDescription = if (habit.isArchived) "取消归档" else "归档"
                    )
                }
                // Calls onDelete at once; no confirmation is shown by the card.
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = "删除")
                }
                // Navigates directly and passes only the habit id.
                IconButton(onClick = { AppNavigator.navigate(HabitDetailRoute(habit.id)) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "详情")
                }
            }
        }
    }
}
