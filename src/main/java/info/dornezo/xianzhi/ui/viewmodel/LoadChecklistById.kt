/*
 * Fetches one checklist by id through the view model's repository, off the caller's dispatcher.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChecklistById(viewModel: ChecklistViewModel, checklistId: Long): Checklist? {
    // The caller suspends until the IO-dispatcher lookup finishes, and the possibly null result is
    // returned as it is.
    return withContext(Dispatchers.IO) {
        viewModel.repository.getChecklist(checklistId)
    }
}
