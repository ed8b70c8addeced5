package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.screen.TodoAddSubTodoHandler
import info.dornezo.xianzhi.ui.screen.TodoCheckedHandler
import info.dornezo.xianzhi.ui.screen.TodoDeleteHandler
import info.dornezo.xianzhi.ui.screen.TodoEditHandler
import info.dornezo.xianzhi.ui.screen.TodoExpandHandler
import info.dornezo.xianzhi.ui.screen.TodoTapHandler

/**
 * A pure todo's row, indented by its level: expand/collapse of its children, check box, title,
 * description and tags; a menu adds a child, edits or deletes. A tap calls onClick.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TodoItem(
    todo: Todo,
    tags: List<Tag>,
    onToggle: (Todo) -> Unit,
    onDelete: (Todo) -> Unit,
    onAddSubTodo: (Todo) -> Unit,
    onToggleExpand: (Todo) -> Unit,
    onEdit: (Todo) -> Unit,
    onClick: (Todo) -> Unit,
) {
    // Remembered per row, so opening one row's menu leaves the others closed; it is set back to
    // false when the menu is dismissed or an item is picked.
    var menuExpanded by remember { mutableStateOf(false) }
    val addSubTodo = TodoAddSubTodoHandler(onAddSubTodo, todo)
    val edit = TodoEditHandler(onEdit, todo)
    val delete = TodoDeleteHandler(onDelete, todo)
    Card(
        onClick = TodoTapHandler(onClick, todo),
        modifier = Modifier.fillMaxWidth().padding(start = (todo.level * 24).dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconToggleButton(checked = todo.isExpanded, onCheckedChange = TodoExpandHandler(onToggleExpand, todo)) {
                Icon(
                    if (todo.isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (todo.isExpanded) "收起" else "展开"
                )
            }
            Checkbox(checked = todo.isCompleted, onCheckedChange = TodoCheckedHandler(onToggle, todo))
            // Weight 1f gives the text column all width left over, keeping the menu button at the
            // right edge.
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(
                    todo.title,
                    style = MaterialTheme.typography.bodyLarge,
                    textDecoration = if (todo.isCompleted) TextDecoration.LineThrough else null
                )
                // Null and whitespace-only descriptions are both skipped; orEmpty below only
                // satisfies the nullable type.
                if (!todo.description.isNullOrBlank()) {
                    Text(
                        todo.description.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The chip row is left out when there are no tags, so untagged rows stay compact.
                if (tags.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        tags.forEach { TagChip(tag = it) }
                    }
                }
            }
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                // Each item closes the menu before calling its handler, so the menu is shut even
                // if the handler opens a dialog or leaves the screen.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(
                        text = { Text("添加子项") },
                        onClick = { menuExpanded = false; addSubTodo() },
                        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) }
                    )
                    DropdownMenuItem(
                        text = { Text("编辑") },
                        onClick = { menuExpanded = false; edit() },
                        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
                    )
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = { menuExpanded = false; delete() },
                        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
                    )
                }
            }
        }
    }
}
