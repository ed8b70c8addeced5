package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.ChecklistTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.litepal.LitePal

// Replaces all tag links of the checklist with the given tag ids.
internal suspend fun updateChecklistTags(checklistId: Long, tagIds: List<Long>) {
    withContext(Dispatchers.IO) {
        // Deleting first makes the links exactly match tagIds; an empty list leaves none.
        LitePal.deleteAll(ChecklistTag::class.java, "checklistId = ?", checklistId.toString())

        // Duplicate ids in tagIds are saved as separate link rows.
        tagIds.forEach { tagId ->
            val checklistTag = ChecklistTag()
            checklistTag.checklistId = checklistId
            checklistTag.tagId = tagId
            checklistTag.save()
        }
    }
}
