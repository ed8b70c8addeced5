package app.data.repository

import android.content.ContentValues
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoTag
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

class TodoRepository {

    fun createTodo(title: String, description: String?, checklistId: Long?): Todo {
        val now = System.currentTimeMillis()
        val todo = Todo.createTodo().apply {
            id = 0L
            this.title = title
            this.description = description ?: ""
            this.checklistId = checklistId
            sortOrder = checklistId?.let { nextSortOrder(it) } ?: 0
            createdAt = now
            updatedAt = now
        }
        todo.save()
        SyncManager.enqueue("todo", "CREATE", todo.id)

        // Automatically record into inbox (deduplicated by title)
        InboxRepository().saveInboxItem(title, description)

        return todo
    }

    fun getTodos(): List<Todo> {
        return LitePal.findAll(Todo::class.java)
    }

    fun getTodosByChecklist(checklistId: Long): List<Todo> {
        return LitePal.where("checklistId = ?", checklistId.toString()).order("sortOrder, id").find(Todo::class.java)
    }

    fun getTodo(id: Long): Todo? {
        return LitePal.find(Todo::class.java, id)
    }

    fun updateTodo(id: Long, title: String, description: String?): Boolean {
        SyncManager.enqueue("todo", "UPDATE", id)
        return LitePal.update(Todo::class.java, ContentValues().apply {
            put("title", title)
            put("description", description)
            put("updatedAt", System.currentTimeMillis())
        }, id) > 0
    }

    /**
     * Completing sets completionTime. Un-completing leaves the old value, which
     * countCompletedToday ignores because it also requires isCompleted. Checklist progress is not
     * recalculated here.
     */
    fun setTodoCompleted(id: Long, completed: Boolean): Boolean {
        SyncManager.enqueue("todo", "TOGGLE", id)
        return LitePal.update(Todo::class.java, ContentValues().apply {
            put("isCompleted", completed)
            put("updatedAt", System.currentTimeMillis())
            if (completed) {
                put("completionTime", System.currentTimeMillis())
            }
        }, id) > 0
    }

    fun deleteTodo(id: Long): Boolean {
        SyncManager.enqueue("todo", "DELETE", id)
        // Child todos and tag links go with the todo.
        LitePal.where("parentTodoId = ?", id.toString()).find(Todo::class.java).forEach { deleteTodo(it.id) }
        LitePal.deleteAll(TodoTag::class.java, "todoId = ?", id.toString())
        return LitePal.delete(Todo::class.java, id) > 0
    }

    fun moveToChecklist(todoId: Long, checklistId: Long?): Boolean {
        val todo = getTodo(todoId) ?: return false
        todo.checklistId = checklistId
        SyncManager.enqueue("todo", "UPDATE", todoId)
        checklistId?.let { todo.sortOrder = nextSortOrder(it) }
        return todo.save()
    }

    fun getInboxItems(): List<InboxItem> {
        return LitePal.order("createdAt desc").find(InboxItem::class.java)
    }

    fun hasInboxMatches(checklistId: Long): Boolean {
        return InboxRepository().countInboxMatches(checklistId) > 0
    }

    // Statistics
    fun countTodos(): Int {
        return LitePal.count(Todo::class.java)
    }

    fun countCompletedTodos(): Int {
        return LitePal.where("isCompleted = ?", "1").count(Todo::class.java)
    }

    /**
     * The window is the local calendar day, from midnight up to the next midnight. Adding one
     * DAY_OF_YEAR instead of 24 hours keeps days with a clock change right and rolls over the year
     * end.
     */
    fun countCompletedToday(): Int {
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val startOfDay = cal.timeInMillis
        cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        val endOfDay = cal.timeInMillis

        return LitePal.where("isCompleted = ? AND completionTime >= ? AND completionTime < ?",
            "1", startOfDay.toString(), endOfDay.toString()
        ).count(Todo::class.java)
    }

    /** The position after the last todo of the checklist, so a new todo goes to its end. */
    fun nextSortOrder(checklistId: Long): Int {
        // Example: sortOrders 0, 1 and 4 give 5. An empty checklist gives 0.
        return getTodosByChecklist(checklistId).maxOfOrNull { it.sortOrder }?.plus(1) ?: 0
    }

    /** Stores each todo's position in the list as its sortOrder. */
    fun updateTodoOrder(todos: List<Todo>) {
        // Example: passing [c, a, b] stores 0 for c, 1 for a and 2 for b. Each row is updated on
        // its own, and one SORT entry with id 0 is queued afterwards.
        todos.forEachIndexed { index, todo ->
            LitePal.update(Todo::class.java, ContentValues().apply { put("sortOrder", index) }, todo.id)
        }
        SyncManager.enqueue("todo", "SORT", 0)
    }

    // Pure todos: rows of type PURE_TODO outside any checklist, in a tree by parentTodoId/level.
    fun createTodo(title: String, description: String?, parentTodoId: Long?, level: Int): Todo {
        val todo = Todo.createTodo().apply {
            id = 0L
            this.title = title
            this.description = description ?: ""
            this.parentTodoId = parentTodoId
            this.level = level
            todoType = TodoType.PURE_TODO.value
        }
        todo.save()
        SyncManager.enqueue("todo", "CREATE", todo.id)
        return todo
    }

    fun getAllPureTodos(): List<Todo> {
        // Rows with a checklistId are left out even when their type is PURE_TODO.
        return LitePal.where("todoType = ? AND checklistId IS NULL", TodoType.PURE_TODO.value.toString())
            .order("sortOrder, createdAt").find(Todo::class.java)
    }

    fun getRootPureTodos(): List<Todo> = getAllPureTodos().filter { it.parentTodoId == null }

    /** The visible tree: each root followed by the children of expanded todos, depth first. */
    fun getFilteredPureTodos(): List<Todo> = visibleTree(getAllPureTodos())

    /** Total and completed pure todos. */
    fun getCounts(): Pair<Int, Int> = counts(getAllPureTodos())

    fun getPureTodosByTag(tagId: Long): List<Todo> = withTag(getAllPureTodos(), tagId)

    fun getRootPureTodosByTag(tagId: Long): List<Todo> = withTag(getRootPureTodos(), tagId)

    fun getFilteredPureTodosByTag(tagId: Long): List<Todo> = withTag(getFilteredPureTodos(), tagId)

    fun getCountsByTag(tagId: Long): Pair<Int, Int> = counts(getPureTodosByTag(tagId))

    private fun counts(todos: List<Todo>) = Pair(todos.size, todos.count { it.isCompleted })

    private fun withTag(todos: List<Todo>, tagId: Long): List<Todo> {
        // The filter keeps the input order, so getFilteredPureTodosByTag leaves out tagged
        // children hidden under collapsed parents.
        val todoIds = LitePal.where("tagId = ?", tagId.toString()).find(TodoTag::class.java).map { it.todoId }.toSet()
        return todos.filter { it.id in todoIds }
    }

    private fun visibleTree(todos: List<Todo>): List<Todo> {
        val children = todos.groupBy { it.parentTodoId }
        val result = mutableListOf<Todo>()
        fun add(todo: Todo) {
            result.add(todo)
            if (todo.isExpanded) children[todo.id]?.forEach { add(it) }
        }
        children[null]?.forEach { add(it) }
        return result
    }

    fun setTodoExpanded(id: Long, expanded: Boolean): Boolean {
        SyncManager.enqueue("todo", "UPDATE", id)
        return LitePal.update(Todo::class.java, ContentValues().apply { put("isExpanded", expanded) }, id) > 0
    }

    fun getTagsForTodo(todoId: Long): List<Tag> = TagRepository().findTagsByTodoId(todoId)

    /**
     * An existing link returns true without adding a second row.
     */
    fun addTag(todoId: Long, tagId: Long): Boolean {
        if (LitePal.where("todoId = ? AND tagId = ?", todoId.toString(), tagId.toString()).count(TodoTag::class.java) > 0) {
            return true
        }
        return TodoTag().apply {
            this.todoId = todoId
            this.tagId = tagId
        }.save()
    }

    fun removeTag(todoId: Long, tagId: Long): Boolean {
        return LitePal.deleteAll(TodoTag::class.java, "todoId = ? AND tagId = ?", todoId.toString(), tagId.toString()) > 0
    }

    /**
     * All links are removed first, so addTag finds none and each distinct id gets exactly one row.
     */
    fun setTodoTags(todoId: Long, tagIds: List<Long>) {
        SyncManager.enqueue("todo", "UPDATE", todoId)
        LitePal.deleteAll(TodoTag::class.java, "todoId = ?", todoId.toString())
        tagIds.distinct().forEach { addTag(todoId, it) }
    }

    /** The todo and its children become todos of the checklist, at its end. */
    fun convertToChecklist(todoId: Long, checklistId: Long): Boolean {
        val todo = getTodo(todoId) ?: return false
        todo.checklistId = checklistId
        todo.todoType = TodoType.CHECKLIST_TODO.value
        todo.parentTodoId = null
        todo.level = 0
        todo.sortOrder = nextSortOrder(checklistId)
        todo.updatedAt = System.currentTimeMillis()
        if (!todo.save()) return false
        SyncManager.enqueue("todo", "UPDATE", todoId)
        LitePal.where("parentTodoId = ?", todoId.toString()).find(Todo::class.java)
            .forEach { convertToChecklist(it.id, checklistId) }
        return true
    }
}
