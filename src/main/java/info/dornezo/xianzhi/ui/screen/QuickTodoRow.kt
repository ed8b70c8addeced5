package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class QuickTodoRow(
    private val item: QuickTodoItem,
    private val quickTodos: SnapshotStateList<QuickTodoItem>
) {
    @Composable
    fun drawRow() {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.CheckCircle,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
            )

            // weight(1f) gives the title all the width the two icons leave, which keeps the close
            // button at the row's end.
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )

            // Keyed on item, so recompositions with the same item reuse one click lambda.
            val onRemove: () -> Unit = remember(item) {
                {
                    // Matching by id removes this entry but not another that has the same title,
                    // since each item gets a random id by default.
                    quickTodos.removeAll { it.id == item.id }
                }
            }

            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null
                )
            }
        }
    }
}
