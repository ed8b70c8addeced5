package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 重新加载快速待办
 */
suspend fun reloadQuickTodos(
    todoViewModel: TodoViewModel,
    template: Checklist,
    quickTodos: SnapshotStateList<QuickTodoItem>
) {
    // Read straight from the store, so the list does not depend on when a load would land.
    val todos = withContext(Dispatchers.IO) {
        todoViewModel.todoDao.getTodosByChecklist(template.id)
    }

    // Clearing first makes a reload replace the list rather than append, and every item gets a
    // fresh random id.
    quickTodos.clear()
    todos.forEach { todo ->
        quickTodos.add(QuickTodoItem(title = todo.title))
    }
}
