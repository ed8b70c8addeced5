package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.MutableState

import info.dornezo.xianzhi.data.model.Todo

class OpenTodoEditAction(
    private val todo: Todo,
    private val editingTodo: MutableState<Todo?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    fun openEditor() {
        editingTodo.value = todo
        showEditor.value = true
    }

    override fun invoke() {
        openEditor()
    }
}
