package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChecklistViewModel {
    
    /**
     * 按名称升序生成比较器
     */
    private fun getNameComparator(): Comparator<Checklist> = Comparator { a, b -> 
        a.name.lowercase().compareTo(b.name.lowercase()) 
    }
    
    /**
     * 按名称降序生成比较器
     */
    private fun getReversedNameComparator(): Comparator<Checklist> = Comparator { a, b -> 
        b.name.lowercase().compareTo(a.name.lowercase()) 
    }
    
    /**
     * 按创建日期升序生成比较器
     */
    private fun getCreatedAtComparator(): Comparator<Checklist> = compareBy { it.createdAt }
    
    /**
     * 按创建日期降序生成比较器
     */
    private fun getReversedCreatedAtComparator(): Comparator<Checklist> = 
        Comparator { a, b -> b.createdAt.compareTo(a.createdAt) }
    
    /**
     * 按更新日期升序生成比较器
     */
    private fun getUpdatedAtComparator(): Comparator<Checklist> = compareBy { it.updatedAt }
    
    /**
     * 按更新日期降序生成比较器
     */
    private fun getReversedUpdatedAtComparator(): Comparator<Checklist> = 
        Comparator { a, b -> b.updatedAt.compareTo(a.updatedAt) }
    
    /**
     * 按截止日期升序生成比较器
     */
    private fun getDueDateComparator(): Comparator<Checklist> = Comparator { a, b -> 
        when {
            // Two missing due dates compare equal, so a stable sort keeps their existing order.
            a.dueDate == null && b.dueDate == null -> 0
            a.dueDate == null -> 1  // null排在后面
            b.dueDate == null -> -1 // null排在后面
            else -> a.dueDate!!.compareTo(b.dueDate!!)
        }
    }
    
    /**
     * 按截止日期降序生成比较器
     */
    private fun getReversedDueDateComparator(): Comparator<Checklist> = Comparator { a, b -> 
        when {
            // Only the non-null comparison is reversed here, so checklists without a due date
            // still sort last in descending order too.
            a.dueDate == null && b.dueDate == null -> 0
            a.dueDate == null -> 1  // null排在后面
            b.dueDate == null -> -1 // null排在后面
            else -> b.dueDate!!.compareTo(a.dueDate!!)
        }
    }
    

    
    /**
     * 辅助方法：创建新清单并设置待办和标签
     */
    private suspend fun createChecklistAndSetup(
        name: String,
        description: String?,
        isTemplate: Boolean,
        initialTodos: List<String>?,
        tagIds: List<Long>?,
        dueDate: Long?
    ) {
        // 创建清单
        val checklist = withContext(Dispatchers.IO) {
            repository.createChecklist(name, description, isTemplate, dueDate)
        }
        
        // 更新标签关联
        if (checklist.id != -1L && tagIds != null) {
            updateChecklistTags(checklist.id, tagIds)
        }
        
        // 添加初始待办事项
        if (checklist.id != -1L && initialTodos != null) {
            withContext(Dispatchers.IO) {
                initialTodos.forEach { todoName ->
                    templateRepository.createTodo(todoName, null, checklist.id)
                }
            }
        }
        
        // 刷新当前列表
        if (isTemplate) {
            // Only the list that matches the new checklist's kind is reloaded.
            loadTemplates()
        } else {
            loadChecklists()
        }
    }
    
    /**
     * 辅助方法：从模板创建清单
     */
    private suspend fun createChecklistFromTemplateData(templateId: Long, newName: String): Checklist {
        return repository.createChecklistFromTemplate(templateId, newName)
    }
    
    /**
     * 辅助方法：删除已完成清单的数据
     */
    private suspend fun deleteCompletedChecklistsData(completedChecklists: List<Checklist>) {
        // Each checklist's tag links are deleted before the checklist itself.
        completedChecklists.forEach { checklist ->
            // 删除与该清单关联的标签
            org.litepal.LitePal.deleteAll(
                ChecklistTag::class.java,
                "checklistId = ?",
                checklist.id.toString()
            )
            // 删除清单
            repository.deleteChecklist(checklist.id)
        }
    }
    
    /**
     * 辅助方法：删除清单数据
     */
    private suspend fun deleteChecklistData(checklistId: Long): Boolean {
        // 删除与该清单关联的标签
        org.litepal.LitePal.deleteAll(
            ChecklistTag::class.java,
            "checklistId = ?",
            checklistId.toString()
        )
        // 删除清单
        return repository.deleteChecklist(checklistId)
    }
    
    /**
     * 获取单个清单的标签
     */
    suspend fun getTagsForChecklist(checklistId: Long): List<Tag> = withContext(Dispatchers.IO) {
        try {
            // 先查询关联表
            val checklistTags = org.litepal.LitePal
                .where("checklistId = ?", checklistId.toString())
                .find(ChecklistTag::class.java)
            
            // 获取所有标签ID
            val tagIds = checklistTags.map { it.tagId }
            
            // 如果没有标签，返回空列表
            if (tagIds.isEmpty()) {
                // Returning early keeps the query below from being built with an empty "id IN ()"
                // list, which is not valid SQL.
                return@withContext emptyList()
            }
            
            // 查询所有标签
            org.litepal.LitePal
                .where("id IN (${tagIds.joinToString(", ")})")
                .find(Tag::class.java)
        } catch (e: Exception) {
            // Any failure is logged and yields an empty list, so callers cannot tell a query error
            // from a checklist with no tags.
            android.util.Log.e("ChecklistViewModel", "获取清单标签失败", e)
            emptyList()
        }
    }
}
