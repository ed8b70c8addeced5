package info.dornezo.xianzhi.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateChecklistWeight(viewModel: ChecklistViewModel, checklistId: Long, weight: Int): Boolean? {
    return withContext(Dispatchers.IO) {
        // Returns null when no checklist has this id; otherwise the result of save().
        val checklist = viewModel.repository.getChecklistById(checklistId)
        checklist?.apply {
            sortWeight = weight
        }?.save()
    }
}
