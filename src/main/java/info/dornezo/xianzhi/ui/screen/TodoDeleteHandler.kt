package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.dornezo.xianzhi.data.model.Todo

@Composable
fun TodoDeleteHandler(onDeleted: (Todo) -> Unit, todo: Todo): () -> Unit {
    return remember(onDeleted, todo) { { onDeleted(todo) } }
}
