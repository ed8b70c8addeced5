package info.dornezo.xianzhi.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.data.repository.TodoRepository

/**
 * 专门管理一般Todo的ViewModel
 */
class PureTodoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each ViewModel instance builds its own repository and calls it only from inside
     * withContext(Dispatchers.IO).
     */
    private val repository = TodoRepository()

    // 数据状态
    private val _allTodos = MutableStateFlow<List<Todo>>(emptyList())
    /**
     * First query result for the current filter; it is also the list whose tags loadTodoTagsMap
     * fetches.
     */
    val allTodos = _allTodos.asStateFlow()

    private val _rootTodos = MutableStateFlow<List<Todo>>(emptyList())
    /**
     * Second query result, published unchanged.
     */
    val rootTodos = _rootTodos.asStateFlow()

    private val _filteredTodos = MutableStateFlow<List<Todo>>(emptyList())
    /**
     * Third query result, and the single source split into the pending and completed flows.
     */
    val filteredTodos = _filteredTodos.asStateFlow()

    // The 未完成 / 已完成 pages: the loaded visible tree (children of collapsed todos left out)
    // split by completion.
    private val _pendingTodos = MutableStateFlow<List<Todo>>(emptyList())
    val pendingTodosFlow = _pendingTodos.asStateFlow()

    private val _completedTodos = MutableStateFlow<List<Todo>>(emptyList())
    val completedTodosFlow = _completedTodos.asStateFlow()

    /**
     * Stays (0, 0) until the first successful load publishes the repository's counts for the
     * current filter.
     */
    private val _counts = MutableStateFlow(Pair(0, 0))
    val counts = _counts.asStateFlow()

    /**
     * Set true at the start of every load and turned off only by a load that was not cancelled.
     */
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    /**
     * Null means no error; it is cleared at the start of each load and by clearError, and set by
     * failed title checks or caught exceptions.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    // 标签筛选状态
    private val _selectedTag = MutableStateFlow<Tag?>(null)
    /**
     * Null means no tag filter; loadPureTodos reads it on each run, so it must be set before a
     * reload.
     */
    val selectedTag = _selectedTag.asStateFlow()

    // 每个待办事项的标签映射
    private val _todoTagsMap = MutableStateFlow<Map<Long, List<Tag>>>(emptyMap())
    val todoTagsMap = _todoTagsMap.asStateFlow()

    // The running load and tag-map load; a newer one cancels them, so a stale result never lands.
    private var loadJob: Job? = null
    private var tagsJob: Job? = null

    /**
     * Starts the first load when the ViewModel is created, so the flows fill without the UI
     * asking.
     */
    init {
        // 初始加载数据
        loadPureTodos()
    }

    /**
     * 加载每个Todo的标签信息（只保留有标签的Todo）
     */
    private fun loadTodoTagsMap(pureTodos: List<Todo>) {
        // Cancelling the previous tag load keeps a map built for an older list from overwriting
        // the map for the newer one.
        tagsJob?.cancel()
        tagsJob = viewModelScope.launch {
            val tagsMap = withContext(Dispatchers.IO) {
                // LinkedHashMap keeps the entries in the same order as pureTodos.
                val map = LinkedHashMap<Long, List<Tag>>()
                for (todo in pureTodos) {
                    val tags = repository.getTagsForTodo(todo.id)
                    if (tags.isNotEmpty()) {
                        map[todo.id] = tags
                    }
                }
                map
            }
            // If the job is cancelled during the IO block, withContext throws before this line, so
            // a cancelled map is never published.
            _todoTagsMap.value = tagsMap
        }
    }

    /**
     * 加载一般Todo数据
     */
    fun loadPureTodos() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            // Clearing the old error here means a successful reload also hides an earlier message.
            _errorMessage.value = null

            try {
                val result = withContext(Dispatchers.IO) {
                    // The tag is read once, when the IO block runs, so a selectTag call made later
                    // is picked up by its own reload.
                    val tag = _selectedTag.value
                    if (tag != null) {
                        // 如果选择了特定标签，只加载该标签下的Todo
                        val tagId = tag.id
                        // The four queries run one after another, not as one atomic read.
                        Quadruple(
                            repository.getPureTodosByTag(tagId),
                            repository.getRootPureTodosByTag(tagId),
                            repository.getFilteredPureTodosByTag(tagId),
                            repository.getCountsByTag(tagId)
                        )
                    } else {
                        // 加载所有一般Todo
                        Quadruple(
                            repository.getAllPureTodos(),
                            repository.getRootPureTodos(),
                            repository.getFilteredPureTodos(),
                            repository.getCounts()
                        )
                    }
                }

                // Publishing happens after withContext returns, back on the scope's main
                // dispatcher.
                _allTodos.value = result.first
                _rootTodos.value = result.second
                _filteredTodos.value = result.third
                // Splitting by isCompleted keeps pending and completed disjoint, and together they
                // cover the whole filtered list.
                _pendingTodos.value = result.third.filter { !it.isCompleted }
                _completedTodos.value = result.third.filter { it.isCompleted }
                _counts.value = result.fourth

                // 加载标签信息
                loadTodoTagsMap(result.first)
                
                Log.d("PureTodoViewModel", "加载了 ${result.first.size} 个纯Todo")
            } catch (e: CancellationException) {
                // A load cancelled by a newer one ends here, so it sets no error message and
                // publishes nothing.
                throw e
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "加载纯Todo失败", e)
                _errorMessage.value = "加载待办失败: ${e.message}"
            } finally {
                // A load cancelled by a newer one leaves loading on for that one to turn off.
                if (isActive) _loading.value = false
            }
        }
    }


    /**
     * 选择标签筛选
     */
    fun selectTag(tag: Tag?) {
        // The tag must be stored before the reload, because loadPureTodos reads it from the flow.
        _selectedTag.value = tag
        loadPureTodos()
    }

    /**
     * 切换Todo展开状态
     */
    fun toggleTodoExpansion(todoId: Long) {
        // The new state is computed from the stored flag, not from the UI copy: a stored true is
        // written as false.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val todo = repository.getTodo(todoId)
                    if (todo != null) {
                        val newExpanded = !todo.isExpanded
                        repository.setTodoExpanded(todoId, newExpanded)
                    }
                }
                // 重新加载纯Todo数据以更新界面状态
                loadPureTodos()
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "切换展开状态失败", e)
                _errorMessage.value = "切换展开状态失败: ${e.message}"
            }
        }
    }









    /**
     * 更新纯Todo的完整信息
     */
    fun updatePureTodo(
        todoId: Long,
        title: String,
        description: String?,
        tagIds: List<Long> = emptyList()
    ) {
        // Checked before any coroutine starts, so a whitespace-only title makes no repository call
        // and only sets the message.
        if (title.isBlank()) {
            _errorMessage.value = "Todo标题不能为空"
            return
        }

        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // 更新Todo基本信息
                    repository.updateTodo(todoId, title, description)
                    
                    // 更新标签关联
                    repository.setTodoTags(todoId, tagIds)
                }
                // The reload starts only after the IO writes return, so the refreshed lists
                // include the change.
                loadPureTodos()
                Log.d("PureTodoViewModel", "更新纯Todo成功: $todoId")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "更新纯Todo失败", e)
                _errorMessage.value = "更新待办失败: ${e.message}"
            }
        }
    }

    /**
     * 更新Todo状态
     */
    fun updateTodoStatus(todoId: Long, isCompleted: Boolean) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.setTodoCompleted(todoId, isCompleted)
                }
                loadPureTodos()
                Log.d("PureTodoViewModel", "更新Todo状态成功: $todoId -> $isCompleted")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "更新Todo状态失败", e)
                _errorMessage.value = "更新Todo状态失败: ${e.message}"
            }
        }
    }

    /**
     * 给纯Todo添加标签
     */
    fun addTagToPureTodo(todoId: Long, tagId: Long) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.addTag(todoId, tagId)
                }
                loadPureTodos()
                Log.d("PureTodoViewModel", "为纯Todo添加标签成功: $todoId -> $tagId")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "为纯Todo添加标签失败", e)
                _errorMessage.value = "添加标签失败: ${e.message}"
            }
        }
    }

    /**
     * 从纯Todo移除标签
     */
    fun removeTagFromPureTodo(todoId: Long, tagId: Long) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.removeTag(todoId, tagId)
                }
                loadPureTodos()
                Log.d("PureTodoViewModel", "从纯Todo移除标签成功: $todoId -> $tagId")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "从纯Todo移除标签失败", e)
                _errorMessage.value = "移除标签失败: ${e.message}"
            }
        }
    }

    /**
     * 清除错误消息
     */
    fun clearError() {
        // Only resets the message; a later failure sets it again.
        _errorMessage.value = null
    }

    /**
     * 将一般Todo转换为清单Todo
     */
    fun convertToChecklistTodo(todoId: Long, checklistId: Long) {
        viewModelScope.launch {
            try {
                // The repository reports failure as false as well as by throwing, and both paths
                // end in an error message.
                val success = withContext(Dispatchers.IO) {
                    repository.convertToChecklist(todoId, checklistId)
                }
                
                if (success) {
                    // 重新加载数据
                    loadPureTodos()
                    Log.d("PureTodoViewModel", "转换为清单Todo成功: $todoId -> $checklistId")
                } else {
                    _errorMessage.value = "转换为清单Todo失败"
                }
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "转换为清单Todo失败", e)
                _errorMessage.value = "转换为清单Todo失败: ${e.message}"
            }
        }
    }

    /**
     * 创建子一般Todo
     */
    fun createChildPureTodo(
        parentTodoId: Long,
        title: String,
        description: String? = null,
        tagIds: List<Long> = emptyList()
    ) {
        // Same blank-title rule as the other create and update paths.
        if (title.isBlank()) {
            _errorMessage.value = "Todo标题不能为空"
            return
        }

        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // 计算子待办的level
                    val parentTodo = repository.getTodo(parentTodoId)
                    // The child sits one level below its parent: a parent at level 2 gives 3, and
                    // a parent that is not found gives 1.
                    val childLevel = (parentTodo?.level ?: 0) + 1
                    
                    // 创建子待办
                    val newTodo = repository.createTodo(
                        title = title,
                        description = description,
                        parentTodoId = parentTodoId,
                        level = childLevel
                    )

                    // 添加标签关联
                    tagIds.forEach { tagId ->
                        repository.addTag(newTodo.id, tagId)
                    }
                }
                loadPureTodos()
                Log.d("PureTodoViewModel", "创建子纯Todo成功: $title, 标签数: ${tagIds.size}")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "创建子纯Todo失败", e)
                _errorMessage.value = "创建子待办失败: ${e.message}"
            }
        }
    }

    /**
     * 创建新的一般Todo
     */
    fun createPureTodo(
        title: String, 
        description: String? = null,
        tagIds: List<Long> = emptyList(),
        parentTodoId: Long? = null
    ) {
        if (title.isBlank()) {
            _errorMessage.value = "Todo标题不能为空"
            return
        }

        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // 创建Todo（标签随后单独关联）
                    val newTodo = repository.createTodo(
                        title = title,
                        description = description,
                        parentTodoId = parentTodoId,
                        level = if (parentTodoId != null) {
                            // 如果有父待办，计算子待办的level
                            val parentTodo = repository.getTodo(parentTodoId)
                            (parentTodo?.level ?: 0) + 1
                        } else {
                            // 根待办的level为0
                            0
                        }
                    )

                    // 添加标签关联
                    tagIds.forEach { tagId ->
                        repository.addTag(newTodo.id, tagId)
                    }
                }
                loadPureTodos()
                Log.d("PureTodoViewModel", "创建纯Todo成功: $title, 标签数: ${tagIds.size}")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "创建纯Todo失败", e)
                _errorMessage.value = "创建待办失败: ${e.message}"
            }
        }
    }

    /**
     * 删除一般Todo
     */
    fun deletePureTodo(todoId: Long) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.deleteTodo(todoId)
                }
                loadPureTodos()
                Log.d("PureTodoViewModel", "删除纯Todo成功: $todoId")
            } catch (e: Exception) {
                Log.e("PureTodoViewModel", "删除纯Todo失败", e)
                _errorMessage.value = "删除待办失败: ${e.message}"
            }
        }
    }

    /**
     * 获取Todo的标签列表
     */
    suspend fun getTagsForPureTodo(todoId: Long): List<Tag> = withContext(Dispatchers.IO) {
        try {
            repository.getTagsForTodo(todoId)
        } catch (e: Exception) {
            Log.e("PureTodoViewModel", "获取纯Todo标签失败", e)
            emptyList()
        }
    }

    // 四元组数据类
    data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )
}
