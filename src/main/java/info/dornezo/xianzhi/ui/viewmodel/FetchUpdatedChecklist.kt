/*
 * Reads one checklist by id from the view model's repository on the IO dispatcher, suspending the
 * caller until the read completes.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same query as loadChecklistById; a null result is passed through.
 */
internal suspend fun fetchUpdatedChecklist(viewModel: ChecklistViewModel, checklistId: Long): Checklist? {
    return withContext(Dispatchers.IO) {
        viewModel.repository.getChecklist(checklistId)
        }
}
