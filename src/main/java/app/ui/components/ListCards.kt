/*
 * Two card rows for lists. ChecklistItem shows a checklist's name, an optional one-line
 * description and a progress bar. homeInboxItem shows an inbox item with a delete button. Neither
 * changes any data; taps go to the callbacks the caller supplies.
 */
package app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.InboxItem

/** A checklist row: name, description and progress; a tap calls onClick. */
@Composable
fun ChecklistItem(checklist: Checklist, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(checklist.name, style = MaterialTheme.typography.titleMedium)
            // The description appears only when it has non-blank text, cut to one line with an
            // ellipsis; the !! below reads the same property that this check has just passed.
            if (!checklist.description.isNullOrBlank()) {
                Text(
                    checklist.description!!,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // progress is passed as a lambda, so the indicator reads checklist.progress when it
            // draws; LinearProgressIndicator takes a fraction from 0 to 1.
            LinearProgressIndicator(
                progress = { checklist.progress },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            )
        }
    }
}

/** An inbox row: a tap edits it, the bin deletes it. */
@Composable
fun homeInboxItem(item: InboxItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The whole card is the edit target; the delete IconButton sits outside the weighted column,
    // so it keeps its size at the right end.
    Card(onClick = onEdit, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(item.title, style = MaterialTheme.typography.bodyLarge)
                if (!item.description.isNullOrBlank()) {
                    // Unlike the checklist row, the inbox description is not limited to a number
                    // of lines.
                    Text(item.description!!, style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = onDelete) {
                // The content description names the item, so screen readers can tell apart the
                // delete buttons of different rows.
                Icon(Icons.Outlined.Delete, contentDescription = "删除 ${item.title}")
            }
        }
    }
}
