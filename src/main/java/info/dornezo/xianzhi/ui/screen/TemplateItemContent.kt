/*
 * Draws one template row inside a lazy list. It reads the checklist by index from the list it was
 * built with and passes it to the caller's selection callback on click. Exceptions from that
 * callback are caught and shown as a short toast, so they do not propagate out of the click
 * handler.
 */
package info.dornezo.xianzhi.ui.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.data.model.Checklist

// Renders one row of the template selection list; clicking it loads the template.
class TemplateItemContent(
    private val items: List<Checklist>,
    private val onTemplateSelected: (Checklist) -> Unit,
    private val context: Context?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index past the end throws IndexOutOfBoundsException
        // during composition.
        val checklist = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Only Exception subclasses are caught. The toast text appends the exception
                    // message, which may be null and then prints as "null".
                    try {
                        onTemplateSelected(checklist)
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            "加载模板失败: ${e.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the name all the width left after the task count, which keeps the
            // count at the row's end.
            Text(
                text = checklist.name,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "${checklist.todoCount} 项任务",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
