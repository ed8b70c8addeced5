package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

/**
 * Flips completion using the isCompleted value captured at construction.
 */
class ToggleTodoAction(
    private val todoViewModel: TodoViewModel,
    private val todo: Todo,
    private val checklistViewModel: ChecklistViewModel,
    private val checklistId: Long,
) : () -> Unit {
    /**
     * The checklist is refreshed only after the completion change has been issued.
     */
    fun toggleCompletion() {
        todoViewModel.updateTodoCompletion(todo.id, !todo.isCompleted)
        checklistViewModel.loadChecklistById(checklistId)
    }

    override fun invoke() {
        toggleCompletion()
    }
}
