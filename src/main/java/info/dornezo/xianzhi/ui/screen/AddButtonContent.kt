/*
 * Renders an add icon button that turns the text held in nameState into a new QuickTodoItem
 * appended to the shared quickTodos list, then empties that text; the caller owns both states.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class AddButtonContent(
    private val quickTodos: SnapshotStateList<QuickTodoItem>,
    private val nameState: MutableState<String>
) {
    @Composable
    fun drawAddButton() {
        IconButton(
            onClick = {
                if (nameState.value.isNotBlank()) {
                    // The isNotBlank check repeats the enabled rule, so whitespace-only text such
                    // as "  " never becomes an item.
                    quickTodos.add(QuickTodoItem(title = nameState.value))
                    // Emptying the text disables the button on the next recomposition, since
                    // enabled and tint read this same state.
                    nameState.value = ""
                }
            },
            enabled = nameState.value.isNotBlank()
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "添加",
                tint = if (nameState.value.isNotBlank()) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                }
            )
        }
    }
}
