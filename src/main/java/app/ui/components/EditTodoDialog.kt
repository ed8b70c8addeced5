package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.data.model.Todo

/**
 * 编辑待办事项对话框组件
 *
 * 用于编辑已有待办事项的标题和描述。
 *
 * @param todo 要编辑的待办事项
 * @param onDismiss 取消回调
 * @param onConfirm 确认回调，参数为 新标题 和 新描述
 */
@Composable
fun EditTodoDialog(
    todo: Todo,
    onDismiss: () -> Unit,
    onConfirm: (title: String, description: String?) -> Unit
) {
    // 标题状态
    var title by remember { mutableStateOf(todo.title) }

    // 描述状态
    var description by remember { mutableStateOf(todo.description ?: "") }

    // 更新标题
    fun updateTitle(newTitle: String) {
        // Assigning the delegated state triggers recomposition, so both the title field and the
        // confirm button's enabled check read the new value.
        title = newTitle
    }

    // 更新描述
    fun updateDescription(newDescription: String) {
        // The description stays a non-null string so the text field always has a value; an empty
        // string stands for "no description" until confirmEdit converts it.
        description = newDescription
    }

    // 确认编辑，空白描述按 null 传递
    fun confirmEdit() {
        // This repeats the button's enabled check, so onConfirm is never called with an empty or
        // whitespace-only title such as "  ".
        if (title.isNotBlank()) {
            // The title is passed untrimmed. A description of "" or "   " becomes null, while "
            // note " is passed unchanged.
            onConfirm(title, description.ifBlank { null })
        }
    }

    // 构建对话框界面
    XianzhiDialog(
        onDismissRequest = onDismiss,
        title = "编辑待办事项"
    ) {
        // 表单内容
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {

            // 标题输入框（单行）
            OutlinedTextField(
                value = title,
                onValueChange = { updateTitle(it) },
                modifier = Modifier.fillMaxWidth(),
                label = DialogLambdas.titleLabel,
                singleLine = true
            )


            Spacer(modifier = Modifier.height(8.dp))

            // 描述输入框
            OutlinedTextField(
                value = description,
                onValueChange = { updateDescription(it) },
                modifier = Modifier.fillMaxWidth(),
                label = DialogLambdas.descriptionLabel,
                maxLines = 3
            )

            // Together with the Row's 16dp top padding, this leaves 32dp between the description
            // field and the buttons.
            Spacer(modifier = Modifier.height(16.dp))
        }

        // 对话框按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 弹性空间
            Spacer(modifier = Modifier.weight(1f))

            // 取消按钮
            TextButton(onClick = onDismiss, content = DialogLambdas.cancelButtonContent)

            // 确认保存按钮，标题非空时启用
            Button(
                onClick = { confirmEdit() },
                enabled = title.isNotBlank(),
                content = DialogLambdas.confirmButtonContent
            )
        }
    }
}
