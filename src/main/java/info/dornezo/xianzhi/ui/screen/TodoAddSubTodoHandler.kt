package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.dornezo.xianzhi.data.model.Todo

@Composable
fun TodoAddSubTodoHandler(onAddSubTodo: (Todo) -> Unit, todo: Todo): () -> Unit {
    return remember(onAddSubTodo, todo) { { onAddSubTodo(todo) } }
}
