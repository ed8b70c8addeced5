package info.dornezo.xianzhi.ui.components

import androidx.compose.runtime.MutableState
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

suspend fun submitTodo(todoViewModel: TodoViewModel, todoTitle: MutableState<String>, description: MutableState<String>) {
    val title = todoTitle.value
    val desc = description.value
    // A description that is only whitespace is sent as null.
    todoViewModel.addTodo(title, desc.takeIf { it.isNotBlank() })
}
