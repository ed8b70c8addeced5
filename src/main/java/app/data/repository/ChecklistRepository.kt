package app.data.repository

import android.content.ContentValues
import app.util.hasRows
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

class ChecklistRepository {

    /**
     * The row is saved before the CREATE entry is queued, so the entry carries the id that save()
     * assigned.
     */
    fun createChecklist(name: String, description: String?, isTemplate: Boolean = false, dueDate: Long? = null): Checklist {
        val checklist = Checklist().apply {
            this.name = name
            this.description = description
            this.isTemplate = isTemplate
            this.dueDate = dueDate
        }
        checklist.save()
        SyncManager.enqueue("checklist", "CREATE", checklist.id)
        return checklist
    }

    /**
     * With includeTemplates true this returns every checklist, templates included. With false it
     * returns only rows whose isTemplate is 0.
     */
    fun getChecklists(includeTemplates: Boolean = false): List<Checklist> {
        return if (includeTemplates) {
            LitePal.findAll(Checklist::class.java)
        } else {
            LitePal.where("isTemplate = ?", "0").find(Checklist::class.java)
        }
    }

    fun getTemplates(): List<Checklist> {
        return LitePal.where("isTemplate = ?", "1").find(Checklist::class.java)
    }

    fun getChecklist(id: Long): Checklist? {
        return LitePal.find(Checklist::class.java, id)
    }

    /**
     * The UPDATE entry is queued before the write, whatever its result. A null dueDate, including
     * the default, clears any stored due date instead of keeping it. The result is true when at
     * least one row changed.
     */
    fun updateChecklist(id: Long, name: String, description: String?, dueDate: Long? = null): Boolean {
        SyncManager.enqueue("checklist", "UPDATE", id)
        return LitePal.update(Checklist::class.java, ContentValues().apply {
            put("name", name)
            put("description", description)
            put("updatedAt", System.currentTimeMillis())
            if ( dueDate!=null){
              put("dueDate",dueDate )
            }
            else{
              putNull("dueDate")
            }
        }, id) > 0
    }

    fun deleteChecklist(id: Long): Boolean {
        SyncManager.enqueue("checklist", "DELETE", id)
        LitePal.deleteAll(Todo::class.java, "checklistId = ?", id.toString())
        LitePal.deleteAll(ChecklistTag::class.java, "checklistId = ?", id.toString())
        return LitePal.delete(Checklist::class.java, id) > 0
    }

    /**
     * Adding a link that already exists writes nothing and still returns true, which keeps each
     * pair unique. The UPDATE entry is queued in both cases.
     */
    fun addTagToChecklist(checklistId: Long, tagId: Long): Boolean {
        SyncManager.enqueue("checklist", "UPDATE", checklistId)
        val existing = LitePal.where("checklistId = ? AND tagId = ?", checklistId.toString(), tagId.toString())
            .find(ChecklistTag::class.java)
        
        return if (existing.isEmpty()) {
            ChecklistTag().apply {
                this.checklistId = checklistId
                this.tagId = tagId
            }.save()
        } else {
            true
        }
    }

    fun removeTagFromChecklist(checklistId: Long, tagId: Long): Boolean {
        SyncManager.enqueue("checklist", "UPDATE", checklistId)
        return LitePal.deleteAll(ChecklistTag::class.java, "checklistId = ? AND tagId = ?", checklistId.toString(), tagId.toString()).hasRows()
    }

    /**
     * Tag links are turned into checklist ids first. An empty list returns early because an IN
     * clause needs at least one value. Example: links to checklists 4 and 9 give "id IN (?,?) AND
     * isTemplate = 0" with arguments "4" and "9".
     */
    fun getChecklistsByTag(tagId: Long, includeTemplates: Boolean = false): List<Checklist> {
        val checklistIds = LitePal.where("tagId = ?", tagId.toString())
            .find(ChecklistTag::class.java)
            .map { it.checklistId }
        
        if (checklistIds.isEmpty()) {
            return emptyList()
        }
        
        val condition = "id IN (${checklistIds.joinToString(",") { "?" }})"
        val finalCondition = if (includeTemplates) condition else "$condition AND isTemplate = 0"
        
        return LitePal.where(finalCondition, *checklistIds.map { it.toString() }.toTypedArray())
            .find(Checklist::class.java)
    }

    fun getTemplatesByTag(tagId: Long): List<Checklist> {
        val checklistIds = LitePal.where("tagId = ?", tagId.toString())
            .find(ChecklistTag::class.java)
            .map { it.checklistId }
        
        if (checklistIds.isEmpty()) {
            return emptyList()
        }
        
        val condition = "id IN (${checklistIds.joinToString(",") { "?" }}) AND isTemplate = 1"
        
        return LitePal.where(condition, *checklistIds.map { it.toString() }.toTypedArray())
            .find(Checklist::class.java)
    }

    fun updateProgress(checklistId: Long): Boolean {
        val checklist = getChecklist(checklistId) ?: return false
        val todos = LitePal.where("checklistId = ?", checklistId.toString()).find(Todo::class.java)
        
        if (todos.isEmpty()) {
            checklist.progress = 0f
            checklist.isCompleted = false
        } else {
            val completedCount = todos.count { it.isCompleted }
            checklist.progress = completedCount.toFloat() / todos.size
            checklist.isCompleted = completedCount == todos.size
        }
        
        return checklist.saveOrUpdate("id = ?", checklistId.toString())
    }
    
    fun copyChecklist(checklistId: Long, newName: String? = null): Checklist? {
        val original = getChecklist(checklistId) ?: return null

        val copy = Checklist().apply {
            name = newName ?: original.name
            description = original.description
            isTemplate = false
        }
        copy.save()
        SyncManager.enqueue("checklist", "CREATE", copy.id)

        val tagIds = TagRepository().getTagIdsByChecklist(checklistId)
        for (tagId in tagIds) {
            addTagToChecklist(copy.id, tagId)
        }

        val todoRepo = TodoRepository()
        val todos = todoRepo.getTodosByChecklist(checklistId)
        for (todo in todos) {
            todoRepo.createTodo(todo.title, todo.description, copy.id)
        }
        
        return copy
    }

    /**
     * Builds a template the way copyChecklist builds a copy, but uses the given name and
     * description in place of the original's.
     */
    fun saveAsTemplate(checklistId: Long, templateName: String, description: String?): Checklist? {
        val original = getChecklist(checklistId) ?: return null
        
        val template = Checklist().apply {
            name = templateName
            this.description = description
            isTemplate = true
        }
        template.save()
        SyncManager.enqueue("checklist", "CREATE", template.id)

        val tagIds = TagRepository().getTagIdsByChecklist(checklistId)
        for (tagId in tagIds) {
            addTagToChecklist(template.id, tagId)
        }

        val todoRepo = TodoRepository()
        val todos = todoRepo.getTodosByChecklist(checklistId)
        for (todo in todos) {
            todoRepo.createTodo(todo.title, todo.description, template.id)
        }
        
        return template
    }

    /**
     * Links the given tag ids, then each tag name: an existing tag of that name is reused, else
     * one is created.
     */
    fun createChecklist(name: String, description: String?, isTemplate: Boolean, tagIds: List<Long>?, tagNames: List<String>?, dueDate: Long?): Checklist {
        val checklist = createChecklist(name, description, isTemplate, dueDate)
        tagIds?.forEach { addTagToChecklist(checklist.id, it) }
        // Names must match exactly. A name repeated in tagNames finds the tag created for its
        // first occurrence, and addTagToChecklist then skips the second link.
        tagNames?.forEach { tagName ->
            val tag = LitePal.where("name = ?", tagName).find(Tag::class.java).firstOrNull()
                ?: TagRepository().createTag(tagName)
            addTagToChecklist(checklist.id, tag.id)
        }
        return checklist
    }

    fun deleteChecklists(checklists: List<Checklist>) {
        checklists.forEach { deleteChecklist(it.id) }
    }

    // Replaces all tag links of the checklist with the given tag ids.
    fun updateChecklistTags(checklistId: Long, tagIds: List<Long>) {
        // Old links are removed before the new ones are saved. The ids are not deduplicated, so a
        // repeated id gives a second link row for the same pair.
        LitePal.deleteAll(ChecklistTag::class.java, "checklistId = ?", checklistId.toString())
        SyncManager.enqueue("checklist", "UPDATE", checklistId)

        tagIds.forEach { tagId ->
            val checklistTag = ChecklistTag()
            checklistTag.checklistId = checklistId
            checklistTag.tagId = tagId
            checklistTag.save()
        }
    }

    fun updateChecklistWeight(checklistId: Long, weight: Int): Boolean {
        // Returns false when no checklist has this id; otherwise the result of save().
        val checklist = getChecklist(checklistId) ?: return false
        checklist.sortWeight = weight
        // The SORT entry is queued with id 0, not this checklist's id, and it is queued whether or
        // not save() succeeded.
        return checklist.save().also { SyncManager.enqueue("checklist", "SORT", 0) }
    }
}
