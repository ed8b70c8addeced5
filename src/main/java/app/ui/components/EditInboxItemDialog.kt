/*
 * Shows a dialog that edits an inbox item's title and description in local state seeded from the
 * item. Save passes the title and the description to onConfirm, with a blank description turned
 * into null. Cancel calls onDismiss. The dialog itself stores nothing.
 */
package app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.data.model.InboxItem

/**
 * 编辑收集箱项目对话框：标题和描述，与 EditTodoDialog 相同。
 *
 * @param onConfirm 确认回调，参数为 新标题 和 新描述（空白描述为 null）
 */
@Composable
fun EditInboxItemDialog(
    item: InboxItem,
    onDismiss: () -> Unit,
    onConfirm: (title: String, description: String?) -> Unit
) {
    // The state is seeded only once, so passing a different item while the dialog is shown does
    // not reset the fields.
    var title by remember { mutableStateOf(item.title) }
    // A null description becomes an empty field, and on save a blank field becomes null again.
    var description by remember { mutableStateOf(item.description ?: "") }

    XianzhiDialog(onDismissRequest = onDismiss, title = "编辑收集箱项目") {
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            label = DialogLambdas.titleLabel,
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = DialogLambdas.descriptionLabel,
            maxLines = 3
        )
        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss, content = DialogLambdas.cancelButtonContent)
            Button(
                onClick = { if (title.isNotBlank()) onConfirm(title, description.ifBlank { null }) },
                enabled = title.isNotBlank(),
                content = DialogLambdas.confirmButtonContent
            )
        }
    }
}
