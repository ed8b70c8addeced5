/*
 * Keeps tag lists for the UI in three read-only StateFlows, each filled by a coroutine in
 * viewModelScope that queries TagRepository on Dispatchers.IO and then sets the flow value. Each
 * create, update or delete call waits for the repository write and then reloads allTags and tags.
 */
package info.dornezo.xianzhi.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.repository.TagRepository
import info.dornezo.xianzhi.data.model.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TagViewModel : ViewModel() {
    private val repository = TagRepository()

    private val allTagsState = MutableStateFlow<List<Tag>>(emptyList())
    val allTags: StateFlow<List<Tag>> = allTagsState.asStateFlow()

    /**
     * Stays empty until loadChecklistTags is called, and no create, update or delete call reloads
     * it.
     */
    private val checklistTagsState = MutableStateFlow<List<Tag>>(emptyList())
    val checklistTags: StateFlow<List<Tag>> = checklistTagsState.asStateFlow()

    /**
     * Loaded by the same repository.getTags() call as allTags, so both flows end up with the same
     * list.
     */
    private val tagsState = MutableStateFlow<List<Tag>>(emptyList())
    val tags: StateFlow<List<Tag>> = tagsState.asStateFlow()

    init {
        loadAllTags()
        loadTags()
    }

    fun createTag(tag: Tag) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.createTag(tag.name, tag.color)
            }
            // withContext suspends until the write returns, so this reload starts only after the
            // change is made.
            loadAllTags()
            loadTags()
        }
    }

    fun createTag(name: String, color: String = "#FF6200EE") {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.createTag(name, color)
            }
            loadAllTags()
            loadTags()
        }
    }

    fun deleteTag(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.deleteTag(id)
            }
            loadAllTags()
            loadTags()
        }
    }

    /**
     * Null name or color is passed to repository.updateTag unchanged.
     */
    fun updateTag(id: Long, name: String? = null, color: String? = null) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.updateTag(id, name, color)
            }
            loadAllTags()
            loadTags()
        }
    }

    /** Tags keep no error state here, so there is nothing to clear. */
    fun clearError() {
    }

    fun loadAllTags() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { repository.getTags() }
            allTagsState.value = result
        }
    }

    /**
     * Each call launches its own query, so if two calls overlap, whichever finishes last sets
     * checklistTags.
     */
    fun loadChecklistTags(checklistId: Long) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { repository.getTagsByChecklist(checklistId) }
            checklistTagsState.value = result
        }
    }

    fun loadTags() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { repository.getTags() }
            tagsState.value = result
        }
    }
}
