package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/**
 * 重新加载已选标签
 */
suspend fun reloadSelectedTags(
    checklistViewModel: ChecklistViewModel,
    template: Checklist,
    selectedTags: SnapshotStateList<Tag>
) {
    val fetchedTags = checklistViewModel.getTagsForChecklist(template.id)
    // Clearing first makes a reload replace the selection rather than append to it.
    selectedTags.clear()
    selectedTags.addAll(fetchedTags)
}
