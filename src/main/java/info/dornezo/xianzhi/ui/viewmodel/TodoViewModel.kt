package info.dornezo.xianzhi.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.repository.ChecklistRepository
import app.data.repository.InboxRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.Todo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.litepal.LitePal

class TodoViewModel : ViewModel() {
    val todoDao = TodoRepository()
    val checklistDao = ChecklistRepository()
    private val todos = MutableStateFlow<List<Todo>>(emptyList()) // 存储待办事项列表(流)
    val todosFlow: StateFlow<List<Todo>> = todos.asStateFlow() // 待办事项列表流(通过asStateFlow()转化为 StateFlow)
    private val filteredTodos = MutableStateFlow<List<Todo>>(emptyList())
    val filteredTodosFlow: StateFlow<List<Todo>> = filteredTodos.asStateFlow()
    private val inboxItems = MutableStateFlow<List<InboxItem>>(emptyList())
    val inboxItemsFlow: StateFlow<List<InboxItem>> = inboxItems.asStateFlow()
    private val todoCount = MutableStateFlow(0)
    val todoCountFlow: StateFlow<Int> = todoCount.asStateFlow()
    private val completedCount = MutableStateFlow(0)
    val completedCountFlow: StateFlow<Int> = completedCount.asStateFlow()
    private val completedTodayCount = MutableStateFlow(0)
    val completedTodayCountFlow: StateFlow<Int> = completedTodayCount.asStateFlow()

    // 当前查询的清单ID，用于刷新
    private var currentChecklistId: Long? = null

    // 加载收件箱待办事项
    fun loadInboxTodos() {
        viewModelScope.launch {
            val inbox = withContext(Dispatchers.IO) {
                todoDao.getInboxItems()
            }
            inboxItems.value = inbox
        }
    }

    // 根据清单ID加载待办事项
    fun loadTodosByChecklistId(checklistId: Long) {
        // Stored before the coroutine starts, so a reloadCurrentChecklist call made while this
        // load is still running re-queries the same checklist.
        currentChecklistId = checklistId // 保存当前清单ID
        viewModelScope.launch {
            val todoList = withContext(Dispatchers.IO) {
                todoDao.getTodosByChecklist(checklistId)
            }
            todos.value = todoList
            filteredTodos.value = todoList
            updateCounts(todoList)
        }
    }

    // 保存拖动后的顺序：每个待办的位置写入 sortOrder，然后按新顺序重新加载
    suspend fun saveTodoOrder(todos: List<Todo>) {
        withContext(Dispatchers.IO) {
            todoDao.updateTodoOrder(todos)
        }
        // The reload starts only after the order is written, but it launches its own coroutine, so
        // this function returns before the reordered list arrives.
        reloadCurrentChecklist()
    }

    // 手动刷新当前清单数据
    fun reloadCurrentChecklist() {
        // Stays null until a checklist has been loaded; until then this does nothing.
        currentChecklistId?.let {
            loadTodosByChecklistId(it)
        }
    }

    fun loadTodosStatistics() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                todoCount.value = todoDao.countTodos()
                completedCount.value = todoDao.countCompletedTodos()
                completedTodayCount.value = todoDao.countCompletedToday()
            }
        }
    }

    /**
     * completedTodayCount is left unchanged here.
     */
    private fun updateCounts(todoList: List<Todo>) {
        todoCount.value = todoList.size
        completedCount.value = todoList.count { it.isCompleted }
    }

    // 更新待办事项（移到清单）
    fun moveTodoToChecklist(todoId: Long, targetChecklistId: Long?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val todo = todoDao.getTodo(todoId)
                val oldChecklistId = todo?.checklistId

                todoDao.moveToChecklist(todoId, targetChecklistId)

                // 刷新原清单和新清单
                oldChecklistId?.let { checklistDao.updateProgress(it) }
                targetChecklistId?.let { checklistDao.updateProgress(it) }
            }
            // Both refreshes launch separate coroutines, so the checklist and inbox lists may
            // update in either order.
            reloadCurrentChecklist() // 刷新当前清单
            loadInboxTodos() // 刷新收件箱
        }
    }

    private suspend fun processTodoAddition(
        id: Long,
        title: String,
        description: String?,
        isCompleted: Boolean,
        checklistId: Long?,
        addToInbox: Boolean
    ) {
        withContext(Dispatchers.IO) {
            if (id > 0) {
                val todo = todoDao.getTodo(id)
                todo?.apply {
                    this.title = title
                    // A null description is stored as an empty string.
                    this.description = description ?: ""
                    this.isCompleted = isCompleted
                    this.updatedAt = System.currentTimeMillis()
                    save()
                }
            } else {
                todoDao.createTodo(title, description, checklistId)
            }
            // Only the checklistId passed in is refreshed, so an edit updates the progress of that
            // checklist and no other.
            checklistId?.let { checklistDao.updateProgress(it) }
            // The inbox copy is written on create only; an edit adds no inbox item.
            if (addToInbox && id <= 0) {
                InboxRepository().saveInboxItem(title, description, true)
            }
        }

        reloadCurrentChecklist()
        // Example: checklistId = 5 with addToInbox = false skips the inbox reload; a null
        // checklistId or addToInbox = true reloads it.
        if (checklistId == null || addToInbox) {
            loadInboxTodos()
        }
        loadTodosStatistics()
    }

    // 添加或更新待办事项
    fun addOrUpdateTodo(
        id: Long = 0,
        title: String,
        description: String?,
        isCompleted: Boolean = false,
        checklistId: Long?,
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                processTodoAddition(id, title, description, isCompleted, checklistId, true)
            }
        }
    }

    // 删除待办事项
    fun deleteTodo(todoId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val todo = todoDao.getTodo(todoId)
                val checklistId = todo?.checklistId

                todoDao.deleteTodo(todoId)
                checklistId?.let { checklistDao.updateProgress(it) }
            }
            reloadCurrentChecklist() // 刷新当前清单
            loadInboxTodos() // 刷新收件箱
        }
    }

    // 更新完成状态
    fun updateTodoCompletion(id: Long, isCompleted: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                todoDao.setTodoCompleted(id, isCompleted)
                val todo = todoDao.getTodo(id)
                todo?.let {
                    it.checklistId?.let { cid -> checklistDao.updateProgress(cid) }
                }
            }
            reloadCurrentChecklist() // 刷新当前清单
            loadInboxTodos() // 刷新收件箱
        }
    }

    // 从收件箱添加到待办事项
    fun addInboxTodoToChecklist(inboxItemId: Long, checklistId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val newTodo = InboxRepository().moveToTodo(inboxItemId, checklistId)
                if (newTodo != null) {
                    checklistDao.updateProgress(checklistId)
                }
            }
            // 从收件箱添加时，需要刷新清单和收件箱
            loadTodosByChecklistId(checklistId) // 刷新指定清单
            loadInboxTodos() // 刷新收件箱
        }
    }

    fun addTodo(title: String, description: String? = null, checklistId: Long? = null) {
        addOrUpdateTodo(0, title, description, false, checklistId)
    }

    fun clearAllInboxItems() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Removes every InboxItem row, whatever its state.
                LitePal.deleteAll(InboxItem::class.java)
            }
            loadInboxTodos()
        }
    }

    fun updateTodo(id: Long, title: String, description: String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                todoDao.updateTodo(id, title, description)
            }

            // Only the current checklist is reloaded; no progress update or inbox reload runs
            // here.
            reloadCurrentChecklist() // 刷新当前清单
        }
    }

    fun deleteAllInboxTodos() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                InboxRepository()
                LitePal.deleteAll(InboxItem::class.java)
            }
            loadInboxTodos()
        }
    }

    fun deleteInboxTodo(inboxItemId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                InboxRepository().deleteInboxItem(inboxItemId)
                // The reload launches a new coroutine on viewModelScope, so it runs after the
                // deletion has finished.
                loadInboxTodos()
            }
        }
    }

    fun editInboxItem(inboxItemId: Long, title: String, description: String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // If no inbox item has this id, nothing is saved, but the inbox is still reloaded.
                InboxRepository().getInboxItem(inboxItemId)?.apply {
                    this.title = title
                    this.description = description
                    this.updatedAt = System.currentTimeMillis()

                    save()
                }
                loadInboxTodos()
            }
        }
    }
}
