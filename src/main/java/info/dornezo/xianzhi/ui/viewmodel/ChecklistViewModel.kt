/*
 * Keeps the checklist screens' state as read-only StateFlows, each backed by a private
 * MutableStateFlow: all checklists, active ones, templates, tags, the open checklist and
 * tag-filtered views. Loads run repository calls on Dispatchers.IO and then write the flows from
 * viewModelScope. Every load goes through refreshSortedLists, so lists follow the current sort
 * order, which is read from and saved to AppPreferences. When a tag is selected, list and template
 * loads also query that tag's checklists again. Most changes call the repository and then reload,
 * and each reload runs in a coroutine of its own.
 */
package info.dornezo.xianzhi.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.data.repository.ChecklistRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistSortOrder
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.preference.AppPreferences
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsFirst
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChecklistViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = ChecklistRepository()
    internal val tagRepository = TagRepository()
    private val todoRepository = TodoRepository()
    
    private val preferences = AppPreferences(application.applicationContext)

    /**
     * Modification-date-descending is used until init writes the stored preference.
     */
    private val storedSortOrder = MutableStateFlow(ChecklistSortOrder.BY_MODIFICATION_DATE_DESC)
    val sortOrder: StateFlow<ChecklistSortOrder> = storedSortOrder

    /**
     * Holds every non-template checklist, completed ones included; activeChecklists is derived
     * from it.
     */
    private val allChecklists = MutableStateFlow<List<Checklist>>(emptyList())
    val allChecklistsFlow: StateFlow<List<Checklist>> = allChecklists

    private val activeChecklists = MutableStateFlow<List<Checklist>>(emptyList())
    val activeChecklistsFlow: StateFlow<List<Checklist>> = activeChecklists

    private val currentChecklist = MutableStateFlow<Checklist?>(null)
    val currentChecklistFlow: StateFlow<Checklist?> = currentChecklist

    private val tags = MutableStateFlow<List<Tag>>(emptyList())
    val tagsFlow: StateFlow<List<Tag>> = tags

    private val templates = MutableStateFlow<List<Checklist>>(emptyList())
    val templatesFlow: StateFlow<List<Checklist>> = templates

    private val selectedTag = MutableStateFlow<Tag?>(null)
    val selectedTagFlow: StateFlow<Tag?> = selectedTag

    /**
     * Holds the selected tag's non-template checklists, or a copy of allChecklists after the tag
     * is cleared.
     */
    private val filteredChecklists = MutableStateFlow<List<Checklist>>(emptyList())
    val filteredChecklistsFlow: StateFlow<List<Checklist>> = filteredChecklists

    private val filteredTemplates = MutableStateFlow<List<Checklist>>(emptyList())
    val filteredTemplatesFlow: StateFlow<List<Checklist>> = filteredTemplates

    /**
     * This only writes the order and does not re-sort, so lists loaded before it runs keep the
     * default order until the next refresh.
     */
    init {
        viewModelScope.launch {
            storedSortOrder.value = preferences.getChecklistSortOrder()
        }
    }

    /**
     * The fetch runs on IO, the active list is derived from it, and every list is then re-sorted.
     * The filtered lists are queried again only while a tag is selected.
     */
    fun loadChecklists() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) {
                repository.getChecklists()
            }
            allChecklists.value = list
            // Filtering happens before sorting; refreshSortedLists sorts this list in place of the
            // unsorted one.
            activeChecklists.value = list.filterNot { it.isCompleted }
            refreshSortedLists()
            // The query runs inside this coroutine, so the filtered lists update after the main
            // lists.
            selectedTag.value?.let { loadAndSortFilteredData(it.id) }
        }
    }

    fun loadTemplates() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) {
                repository.getTemplates()
            }
            templates.value = list
            refreshSortedLists()
            selectedTag.value?.let { loadAndSortFilteredData(it.id) }
        }
    }

    fun loadAllTags() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) {
                tagRepository.getTags()
            }
            tags.value = list
            selectedTag.value?.let { loadAndSortFilteredData(it.id) }
        }
    }

    /**
     * A non-null tag triggers a repository query for that tag. Null copies the unfiltered lists
     * into the filtered flows at once, so they show everything, completed checklists included.
     */
    fun selectTag(tag: Tag?) {
        selectedTag.value = tag
        if (tag != null) {
            viewModelScope.launch {
                loadAndSortFilteredData(tag.id)
            }
        } else {
            filteredChecklists.value = allChecklists.value
            filteredTemplates.value = templates.value
            refreshSortedLists()
        }
    }

    /**
     * The query includes templates so one call fills both filtered flows, split by isTemplate.
     * Sorting happens after leaving IO.
     */
    private suspend fun loadAndSortFilteredData(tagId: Long) {
        withContext(Dispatchers.IO) {
            val checklistsWithTag = repository.getChecklistsByTag(tagId, includeTemplates = true)
            filteredChecklists.value = checklistsWithTag.filterNot { it.isTemplate }
            filteredTemplates.value = checklistsWithTag.filter { it.isTemplate }
        }
        refreshSortedLists()
    }

    suspend fun getTagsForChecklist(checklistId: Long): List<Tag> {
        return withContext(Dispatchers.IO) {
            tagRepository.getTagsByChecklist(checklistId)
        }
    }

    fun loadChecklistById(checklistId: Long) {
        // -1 means no checklist is selected
        if (checklistId == -1L) {
            currentChecklist.value = null
            return
        }
        
        viewModelScope.launch {
            currentChecklist.value = withContext(Dispatchers.IO) {
                repository.getChecklist(checklistId)
            }
        }
    }

    /**
     * Only the checklist lists are reloaded afterward, whatever isTemplate is.
     */
    fun createChecklist(
        name: String,
        description: String? = null,
        isTemplate: Boolean = false,
        tagIds: List<Long>? = null,
        tagNames: List<String>? = null,
        dueDate: Long? = null
    ) {
        viewModelScope.launch {
            repository.createChecklist(name, description, isTemplate, tagIds, tagNames, dueDate)
            loadChecklists()
        }
    }
    
    fun addChecklist(
        name: String,
        description: String? = null,
        tagIds: List<Long>? = null,
        tagNames: List<String>? = null
    ) {
        // Passes isTemplate = true and no due date.
        createChecklist(name, description, true, tagIds, tagNames)
    }

    fun deleteChecklist(checklistId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.deleteChecklist(checklistId)
            }
            loadChecklists()
        }
    }

    /**
     * Uses the in-memory list, so completion state is as of the last load. If nothing is
     * completed, there is no repository call and no reload.
     */
    fun deleteAllCompletedChecklists() {
        viewModelScope.launch {
            val completedChecklists = allChecklists.value.filter { it.isCompleted }
            if (completedChecklists.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    repository.deleteChecklists(completedChecklists)
                }
                loadChecklists()
            }
        }
    }

    /**
     * The repository recomputes progress. loadChecklists starts its own coroutine, so
     * currentChecklist may be set before the lists refresh.
     */
    fun updateChecklistProgress(checklistId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.updateProgress(checklistId)
            }
            loadChecklists()
            currentChecklist.value = repository.getChecklist(checklistId)
        }
    }

    fun clearCurrentChecklist() {
        currentChecklist.value = null
    }

    /**
     * The try only covers the repository call. loadChecklistById and loadChecklists launch
     * separate coroutines whose failures are not caught here.
     */
    fun updateChecklistTags(checklistId: Long, tagIds: List<Long>) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.updateChecklistTags(checklistId, tagIds)
                }
                loadChecklistById(checklistId)
                loadChecklists()
            } catch (e: Exception) {
                Log.e("ChecklistViewModel", "更新清单标签失败", e)
            }
        }
    }

    /**
     * The repository reports success as a Boolean. On false, only a log entry is written and no
     * flow changes.
     */
    fun updateChecklist(checklistId: Long, name: String, description: String?, dueDate: Long? = null) {
        viewModelScope.launch {
            val success = withContext(Dispatchers.IO) {
                repository.updateChecklist(checklistId, name, description, dueDate)
            }
            if (success) {
                val updatedChecklist = withContext(Dispatchers.IO) {
                    repository.getChecklist(checklistId)
                }
                currentChecklist.value = updatedChecklist
                loadChecklists()
            } else {
                Log.e("ChecklistViewModel", "Failed to update checklist (id: $checklistId) in repository.")
            }
        }
    }

    /**
     * Only templates are reloaded, because the copy is stored as a template.
     */
    fun saveAsTemplate(checklistId: Long, templateName: String, templateDescription: String?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.saveAsTemplate(checklistId, templateName, templateDescription)
            }
            loadTemplates()
        }
    }

    /**
     * Only checklists are reloaded; the template list is unchanged.
     */
    fun createChecklistFromTemplate(templateId: Long, newName: String? = null) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.copyChecklist(templateId, newName)
            }
            loadChecklists()
        }
    }

    /**
     * Replaces filteredTemplates without sorting it and without changing selectedTag or
     * filteredChecklists.
     */
    fun updateFilteredTemplates(tagId: Long) {
        viewModelScope.launch {
            val tagTemplates = withContext(Dispatchers.IO) {
                repository.getChecklistsByTag(tagId, includeTemplates = true).filter { it.isTemplate }
            }
            filteredTemplates.value = tagTemplates
        }
    }
    
    /**
     * The flow is updated before the preference is saved, so the UI sees the new order even if
     * saving is slow.
     */
    fun updateSortOrder(newSortOrder: ChecklistSortOrder) {
        viewModelScope.launch {
            storedSortOrder.value = newSortOrder
            preferences.setChecklistSortOrder(newSortOrder)
            refreshSortedLists()
        }
    }

    /**
     * Each list is replaced by a sorted copy. StateFlow drops a value equal to the current one, so
     * a list already in order emits nothing.
     */
    private fun refreshSortedLists() {
        val order = storedSortOrder.value
        allChecklists.value = sortChecklists(allChecklists.value, order)
        activeChecklists.value = sortChecklists(activeChecklists.value, order)
        templates.value = sortChecklists(templates.value, order)
        // Filtered lists are only sorted while they hold data or a tag filter is active
        if (filteredChecklists.value.isNotEmpty() || selectedTag.value != null) {
            filteredChecklists.value = sortChecklists(filteredChecklists.value, order)
        }
        if (filteredTemplates.value.isNotEmpty() || selectedTag.value != null) {
            filteredTemplates.value = sortChecklists(filteredTemplates.value, order)
        }
    }

    /**
     * sortedBy is stable, so equal keys keep their previous relative order. Names use String's
     * case-sensitive natural order.
     */
    private fun sortChecklists(list: List<Checklist>, order: ChecklistSortOrder): List<Checklist> {
        return when (order) {
            ChecklistSortOrder.BY_NAME_ASC -> list.sortedBy { it.name }
            ChecklistSortOrder.BY_NAME_DESC -> list.sortedByDescending { it.name }
            ChecklistSortOrder.BY_CREATION_DATE_ASC -> list.sortedBy { it.createdAt }
            ChecklistSortOrder.BY_CREATION_DATE_DESC -> list.sortedByDescending { it.createdAt }
            ChecklistSortOrder.BY_MODIFICATION_DATE_ASC -> list.sortedBy { it.updatedAt }
            ChecklistSortOrder.BY_MODIFICATION_DATE_DESC -> list.sortedByDescending { it.updatedAt }
            ChecklistSortOrder.BY_DUE_DATE_ASC -> list.sortedWith(compareBy(nullsLast(naturalOrder())) { it.dueDate })
            // Both due-date orders put undated checklists last. Nulls count as smallest under
            // nullsFirst, and descending turns that into largest. For due dates 5, null, 3,
            // ascending gives 3, 5, null and descending gives 5, 3, null.
            ChecklistSortOrder.BY_DUE_DATE_DESC -> list.sortedWith(compareByDescending(nullsFirst(naturalOrder())) { it.dueDate })
        }
    }

    /**
     * The reload re-sorts by the stored sort order, so any weight ordering from
     * sortChecklistsByWeight is lost.
     */
    fun updateChecklistWeight(checklistId: Long, weight: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.updateChecklistWeight(checklistId, weight)
            }
            loadChecklists()
        }
    }

    /**
     * This is a one-off reorder that is not saved as a sort order; the next refresh replaces it.
     * Templates and filtered lists are left as they are.
     */
    fun sortChecklistsByWeight() {
        viewModelScope.launch {
            val sortedList = allChecklists.value.sortedByDescending { it.sortWeight }
            allChecklists.value = sortedList
            activeChecklists.value = sortedList.filterNot { it.isCompleted }
        }
    }

    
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
            // Only dated pairs are reversed. Due dates 5, null, 3 come out as 5, 3, null.
            a.dueDate == null && b.dueDate == null -> 0
            a.dueDate == null -> 1  // null排在后面
            b.dueDate == null -> -1 // null排在后面
            else -> b.dueDate!!.compareTo(a.dueDate!!)
        }
    }
    

    
    /**
     * 辅助方法：创建新清单并设置待办和标签
     */
    suspend fun createChecklistAndSetup(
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
            // updateChecklistTags launches its own coroutine, so this returns before the tags are
            // saved and its reloads run on their own.
            updateChecklistTags(checklist.id, tagIds)
        }
        
        // 添加初始待办事项
        if (checklist.id != -1L && initialTodos != null) {
            withContext(Dispatchers.IO) {
                initialTodos.forEach { todoName ->
                    todoRepository.createTodo(todoName, null, checklist.id)
                }
            }
        }
        
        // 刷新当前列表
        if (isTemplate) {
            // Only the list matching the new checklist's kind is reloaded.
            loadTemplates()
        } else {
            loadChecklists()
        }
    }
    
    /**
     * 辅助方法：从模板创建清单
     */
    private suspend fun createChecklistFromTemplateData(templateId: Long, newName: String): Checklist? {
        // There is no dispatcher switch, so the copy runs in the caller's context.
        return repository.copyChecklist(templateId, newName)
    }
    
    /**
     * 辅助方法：删除已完成清单的数据
     */
    private suspend fun deleteCompletedChecklistsData(completedChecklists: List<Checklist>) {
        // For each checklist, the ChecklistTag link rows matching its id are deleted first, then
        // the checklist itself through the repository.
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
}
