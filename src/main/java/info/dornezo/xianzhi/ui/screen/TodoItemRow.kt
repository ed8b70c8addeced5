package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.HabitsViewModel

/** Whether the day's record has the sub-item ticked. */
fun isSubItemDone(record: HabitRecord?, todoId: Long): Boolean {
    // A null record is read as an empty list, so the sub-item shows unticked.
    val json = record?.completedSubItemIds ?: "[]"
    // Completed ids are stored as a bracketed, comma-separated list
    return try {
        val trimmed = json.replace("[", "").replace("]", "")
        // A string that is blank after stripping, such as "[]" or "[ ]", holds no ids.
        if (trimmed.isBlank()) false else {
            // "[3, 12,x]" becomes ids [3, 12]. Entries that don't parse as Long are skipped rather
            // than raising an error.
            val ids = trimmed.split(",").mapNotNull { it.trim().toLongOrNull() }
            ids.contains(todoId)
        }
    } catch (_: Exception) {
        false
    }
}

/** A sub-item of a multi habit with its check box for today. */
@Composable
fun TodoItemRow(todo: Todo, record: HabitRecord?, habit: Habit, habitsViewModel: HabitsViewModel) {
    // This is recomputed from the record on every recomposition. The checkbox keeps no state of
    // its own, so it changes only when a new record arrives.
    val isChecked = isSubItemDone(record, todo.id)

    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val toggleHandler = remember(habit, habitsViewModel, todo) {
            HabitTodoToggleHandler(habit, habitsViewModel, todo)
        }
        // The checkbox is disabled for archived habits, which matches the handler's own archive
        // check.
        Checkbox(
            checked = isChecked,
            onCheckedChange = toggleHandler,
            enabled = !habit.isArchived,
        )
        Text(
            text = todo.title,
            color = if (isChecked) {
                // Ticked items are dimmed to 60% alpha.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
