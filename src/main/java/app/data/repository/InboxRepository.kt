package app.data.repository

import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

class InboxRepository {

    /**
     * Returns whether a row was written, plus the item. When the title exists and
     * updateExisting is true, the first match is updated in place (its description is
     * replaced, even with null) and no second row is created. When it is false, nothing is
     * written.
     */
    fun saveInboxItem(title: String, description: String? = null, updateExisting: Boolean = false): Pair<Boolean, InboxItem> {
        // Titles match exactly, so titles that differ only in case or spacing are separate items.
        val existingByTitle = LitePal.where("title = ?", title).find(InboxItem::class.java)

        if (existingByTitle.isNotEmpty()) {
            if (updateExisting) {
                val item = existingByTitle.first()
                item.description = description
                item.updatedAt = System.currentTimeMillis()
                item.saveOrUpdate("id = ?", item.id.toString())
                return Pair(true, item)
            } else {
                // Refuse to duplicate: same title not recorded again
                return Pair(false, existingByTitle.first())
            }
        }

        // Reached only when no item has this title.
        val inboxItem = InboxItem().apply {
            this.title = title
            this.description = description
            this.createdAt = System.currentTimeMillis()
            this.updatedAt = System.currentTimeMillis()
        }
        inboxItem.save()
        return Pair(true, inboxItem)
    }

    fun getInboxItems(): List<InboxItem> {
        return LitePal.order("createdAt desc").find(InboxItem::class.java)
    }

    fun getInboxItem(id: Long): InboxItem? {
        return LitePal.find(InboxItem::class.java, id)
    }

    fun updateInboxItem(id: Long, title: String, description: String? = null, priority: Int = 0, dueDate: Int = 1): Boolean {
        val item = getInboxItem(id) ?: return false

        item.title = title
        item.description = description
        item.updatedAt = System.currentTimeMillis()
        return item.saveOrUpdate("id = ?", id.toString())
    }

    fun deleteInboxItem(id: Long): Boolean {
        return LitePal.delete(InboxItem::class.java, id) > 0
    }

    fun moveToTodo(inboxItemId: Long, checklistId: Long): Todo? {
        val inboxItem = getInboxItem(inboxItemId) ?: return null
        
        val newTodo = Todo().apply {
            title = inboxItem.title
            description = inboxItem.description
            isCompleted = false
            this.checklistId = checklistId
            sortOrder = TodoRepository().nextSortOrder(checklistId)
            createdAt = System.currentTimeMillis()
            updatedAt = System.currentTimeMillis()
            completionTime = 0L
        }
        
        val success = newTodo.save()
        if (success) SyncManager.enqueue("todo", "CREATE", newTodo.id)
        return if (success) {
            newTodo
        } else {
            null
        }
    }

    fun hasInboxItem(title: String): Boolean {
        return LitePal.where("title = ?", title).count(InboxItem::class.java) > 0
    }

    fun countInboxMatches(checklistId: Long): Int {
        val todos = TodoRepository().getTodosByChecklist(checklistId)
        var count = 0
        for (todo in todos) {
            if (hasInboxItem(todo.title)) count++
        }
        return count
    }
}
