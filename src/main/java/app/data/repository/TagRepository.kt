package app.data.repository

import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.TodoTag
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

class TagRepository {

    fun createTag(name: String, color: String = "#FF6200EE"): Tag {
        val tag = Tag().apply {
            this.name = name
            this.color = color
        }
        tag.save()
        SyncManager.enqueue("tag", "CREATE", tag.id)
        return tag
    }

    fun getTags(): List<Tag> {
        return LitePal.findAll(Tag::class.java)
    }

    fun getTag(id: Long): Tag? {
        return LitePal.find(Tag::class.java, id)
    }

    /**
     * A null argument keeps the current value. The UPDATE entry is queued before the save, whether
     * or not the save succeeds.
     */
    fun updateTag(id: Long, name: String? = null, color: String? = null): Boolean {
        val tag = getTag(id) ?: return false
        name?.let { tag.name = it }
        color?.let { tag.color = it }
        SyncManager.enqueue("tag", "UPDATE", id)
        return tag.saveOrUpdate("id = ?", id.toString())
    }

    /**
     * Checklist links to the tag are removed before the tag row itself.
     */
    fun deleteTag(id: Long): Boolean {
        SyncManager.enqueue("tag", "DELETE", id)
        LitePal.deleteAll(ChecklistTag::class.java, "tagId = ?", id.toString())
        return LitePal.delete(Tag::class.java, id) > 0
    }

    /**
     * An empty id list returns early because an IN clause needs at least one value. The tags come
     * back in the order the query returns them, not in link order.
     */
    fun getTagsByChecklist(checklistId: Long): List<Tag> {
        val tagIds = getTagIdsByChecklist(checklistId)
        if (tagIds.isEmpty()) return emptyList()
        
        val condition = "id IN (${tagIds.joinToString(",") { "?" }})"
        return LitePal.where(condition, *tagIds.map { it.toString() }.toTypedArray())
            .find(Tag::class.java)
    }
    
    fun getTagIdsByChecklist(checklistId: Long): List<Long> {
        return LitePal.where("checklistId = ?", checklistId.toString())
            .find(ChecklistTag::class.java)
            .map { it.tagId }
    }

    fun findTagsByTodoId(todoId: Long): List<Tag> {
        val tagIds = LitePal.where("todoId = ?", todoId.toString())
            .find(TodoTag::class.java)
            .map { it.tagId }
        if (tagIds.isEmpty()) return emptyList()

        val condition = "id IN (${tagIds.joinToString(",") { "?" }})"
        return LitePal.where(condition, *tagIds.map { it.toString() }.toTypedArray())
            .find(Tag::class.java)
    }
}
