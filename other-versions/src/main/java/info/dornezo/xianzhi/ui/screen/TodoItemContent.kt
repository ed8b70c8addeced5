package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.ui.components.TodoItem
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

class TodoItemContent(
    private val items: List<Todo>,
    private val todoViewModel: TodoViewModel,
    private val checklistViewModel: ChecklistViewModel,
    private val checklistId: Long,
    private val currentEditingTodo: MutableState<Todo?>,
    private val showEditTodoDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val todo = items[index]
        TodoItem(
            todo = todo,
            onToggleCompletion = remember(todoViewModel, todo, checklistViewModel, checklistId) {
                ToggleTodoAction(todoViewModel, todo, checklistViewModel, checklistId)
            },
            onSetCompletion = remember(todoViewModel, todo, checklistViewModel, checklistId) {
                SetTodoCompletionAction(todoViewModel, todo, checklistViewModel, checklistId)
            },
            onEdit = remember(todo) {
                OpenTodoEditAction(todo, currentEditingTodo, showEditTodoDialog)
            },
            onDelete = remember(todoViewModel, todo, checklistViewModel, checklistId) {
                DeleteTodoAction(todoViewModel, todo, checklistViewModel, checklistId)
            },
        )
    }
}
