package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel
import kotlinx.coroutines.delay

/**
 * 重新加载快速待办
 */
suspend fun reloadQuickTodos(
    todoViewModel: TodoViewModel,
    template: Checklist,
    quickTodos: SnapshotStateList<QuickTodoItem>
) {
    todoViewModel.loadTodosForChecklist(template.id)
    delay(100)

    // Clearing first makes a reload replace the list rather than append, and every item gets a
    // fresh random id.
    quickTodos.clear()
    val todos = todoViewModel.todos.value
    todos.forEach { todo ->
        quickTodos.add(QuickTodoItem(title = todo.title))
    }
}
