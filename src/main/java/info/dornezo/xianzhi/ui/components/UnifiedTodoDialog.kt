package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.ui.viewmodel.TagViewModel

/**
 * Adds a todo, adds a child of parentTodo, or edits todo (its title, description and tags filled
 * in). onSubmit gets the title, the description (null when blank) and the chosen tag ids.
 */
@Composable
fun UnifiedTodoDialog(
    onDismiss: () -> Unit,
    onSubmit: (title: String, description: String?, tagIds: List<Long>) -> Unit,
    title: String,
    type: TodoType = TodoType.PURE_TODO,
    parentTodo: Todo? = null,
    todo: Todo? = null,
    tagViewModel: TagViewModel = viewModel(),
) {
    var todoTitle by remember { mutableStateOf(todo?.title.orEmpty()) }
    var description by remember { mutableStateOf(todo?.description.orEmpty()) }
    val selectedTags = remember { mutableStateListOf<Tag>() }
    val allTags by tagViewModel.tags.collectAsState()
    LaunchedEffect(todo) {
        if (todo != null) loadSelectedTags(todo, selectedTags)
    }
    // Confirm is disabled while the title is blank; on submit the title is trimmed, a blank
    // description becomes null while a non-blank one is passed untrimmed, and tag ids follow
    // selection order, e.g. title "  Milk " with description "  " submits "Milk" and null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The parent line appears only when adding a child.
                if (parentTodo != null) {
                    Text("父项：${parentTodo.title}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                OutlinedTextField(
                    value = todoTitle,
                    onValueChange = { todoTitle = it },
                    label = { Text("${type.displayName}标题") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("描述") },
                    modifier = Modifier.fillMaxWidth()
                )
                TagChoice(allTags, selectedTags)
            }
        },
        confirmButton = {
            TextButton(
                enabled = todoTitle.isNotBlank(),
                onClick = { onSubmit(todoTitle.trim(), description.takeIf { it.isNotBlank() }, selectedTags.map { it.id }) }
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** A row of all tags; a tap adds the tag to the selection or takes it out. */
@Composable
fun TagChoice(allTags: List<Tag>, selectedTags: SnapshotStateList<Tag>) {
    // With no tags at all nothing is drawn, not even an empty row.
    if (allTags.isEmpty()) return
    // Toggles by id rather than object equality: removeAll returns true when a tag with that id
    // was selected and is now gone, otherwise the tag is appended. E.g. from selection [1],
    // tapping tag 1 empties it, tapping tag 2 gives [1, 2].
    val onTagClick: (Tag) -> Unit = { tag ->
        if (!selectedTags.removeAll { it.id == tag.id }) selectedTags.add(tag)
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(allTags.size) { index ->
            TagChipRow(allTags, selectedTags, onTagClick).renderItem(this, index)
        }
    }
}
