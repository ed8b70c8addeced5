package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.dornezo.xianzhi.data.model.Todo

@Composable
fun TodoExpandHandler(onToggleExpand: (Todo) -> Unit, todo: Todo): (Boolean) -> Unit {
    return remember(onToggleExpand, todo) { { onToggleExpand(todo) } }
}
