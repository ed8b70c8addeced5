package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

class SetTodoCompletionAction(
    private val todoViewModel: TodoViewModel,
    private val todo: Todo,
    private val checklistViewModel: ChecklistViewModel,
    private val checklistId: Long,
) : (Boolean) -> Unit {
    /**
     * The checklist refresh comes after the update so it follows the change.
     */
    fun setCompletion(completed: Boolean) {
        todoViewModel.updateTodoCompletion(todo.id, completed)
        checklistViewModel.loadChecklistById(checklistId)
    }

    override fun invoke(completed: Boolean) {
        setCompletion(completed)
    }
}
