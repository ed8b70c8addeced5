package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Both state holders come from the caller, so the typed text and the item list outlive this
 * object; it creates no state of its own and only reads and writes these two.
 */
class ChecklistFormContent(
    private val items: SnapshotStateList<QuickTodoItem>,
    private val nameState: MutableState<String>
) {

    private companion object {
        /**
         * Each keystroke is written straight into the shared text state, and the text field reads
         * it back as its value on the next recomposition.
         */
        private fun updateInput(nameState: MutableState<String>, text: String) {
            nameState.value = text
        }

        private fun addItem(
            items: SnapshotStateList<QuickTodoItem>,
            nameState: MutableState<String>,
            scope: KeyboardActionScope
        ) {
            // Empty or whitespace-only text adds nothing and leaves the field unchanged; otherwise
            // the text becomes the title exactly as typed, without trimming.
            if (nameState.value.isNotBlank()) {
                items.add(QuickTodoItem(title = nameState.value))
                // Clearing after the add lets the next item be typed at once; a second Done on the
                // cleared field fails the blank check, so the same text is not added twice.
                nameState.value = ""
            }
        }
    }

    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "快速添加待办事项",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // 快速添加输入框
            QuickTodoInput()

            // 如果有待办事项，显示列表
            if (items.isNotEmpty()) {
                // Reading the snapshot list makes this block recompose on each add or removal, so
                // the spacer and heading appear with the first item and disappear with the last.
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "待办事项列表",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Rows follow list order, each inside a rounded, half-transparent
                    // surfaceVariant card; QuickTodoRow receives the whole list along with its own
                    // item.
                    items.forEach { item ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        ) {
                            QuickTodoRow(item, items).drawRow()
                        }
                    }
                }
            }
        }
    }

    /**
     * 使用 `OutlinedTextField` 输入待办事项，尾部带添加按钮；
     * 按下完成键时添加非空的待办事项并清空输入。
     */
    @Composable
    private fun QuickTodoInput() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight lets the field take the row's free width. Done and the trailing
            // AddButtonContent are both given the same items and nameState.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { updateInput(nameState, it) },
                modifier = Modifier.weight(1f),
                label = DialogButtonTexts.label(),
                singleLine = true,
                placeholder = DialogButtonTexts.placeholder(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { addItem(items, nameState, this) }),
                trailingIcon = { AddButtonContent(items, nameState).drawAddButton() }
            )
        }
    }
}
