package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel

class DeleteTodoAction(
    private val todoViewModel: TodoViewModel,
    private val todo: Todo,
    private val checklistViewModel: ChecklistViewModel,
    private val checklistId: Long,
) : () -> Unit {
    /**
     * The refresh runs after the delete is issued so the checklist can drop the item.
     */
    fun delete() {
        todoViewModel.deleteTodo(todo.id)
        checklistViewModel.loadChecklistById(checklistId)
    }

    override fun invoke() {
        delete()
    }
}
