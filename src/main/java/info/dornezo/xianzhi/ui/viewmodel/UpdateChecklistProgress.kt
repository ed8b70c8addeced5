/*
 * Runs the repository's progress update for one checklist on the IO dispatcher.
 */
package info.dornezo.xianzhi.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateChecklistProgress(viewModel: ChecklistViewModel, checklistId: Long): Boolean {
    return withContext(Dispatchers.IO) {
        // The repository's Boolean goes back unchanged to the suspended caller.
        viewModel.repository.updateProgress(checklistId)
    }
}
