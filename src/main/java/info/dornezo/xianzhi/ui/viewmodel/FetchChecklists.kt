/*
 * Loads checklists from the view model's repository for a suspending caller, always passing false
 * to getChecklists.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchChecklists(viewModel: ChecklistViewModel): List<Checklist> {
    // Moves the repository read from the caller's thread onto the IO dispatcher.
    return withContext(Dispatchers.IO) {
        viewModel.repository.getChecklists(false)
    }
}
