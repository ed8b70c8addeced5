package app.data.repository

import android.content.ContentValues
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

class TodoRepository {

    fun createTodo(title: String, description: String?, checklistId: Long?): Todo {
        val now = System.currentTimeMillis()
        val todo = Todo.createTodo().apply {
            // With id reset to 0, save() inserts a new row.
            id = 0L
            this.title = title
            this.description = description ?: ""
            this.checklistId = checklistId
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
        return LitePal.where("checklistId = ?", checklistId.toString()).find(Todo::class.java)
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
     * completionTime is set only when marking complete. Unmarking keeps the earlier timestamp.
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
        return LitePal.delete(Todo::class.java, id) > 0
    }

    fun moveToChecklist(todoId: Long, checklistId: Long?): Boolean {
        val todo = getTodo(todoId) ?: return false
        todo.checklistId = checklistId
        SyncManager.enqueue("todo", "UPDATE", todoId)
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
        // Booleans are compared as 0 and 1 in the query.
        return LitePal.where("isCompleted = ?", "1").count(Todo::class.java)
    }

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

        return LitePal.where("isCompleted = ? AND updatedAt >= ? AND updatedAt < ?",
            "1", startOfDay.toString(), endOfDay.toString()
        ).count(Todo::class.java)
    }
}
