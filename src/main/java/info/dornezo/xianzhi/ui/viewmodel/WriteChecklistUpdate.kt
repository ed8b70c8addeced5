/*
 * Writes a checklist's new name, description and due date through the view model's repository on
 * the IO dispatcher, suspending until done.
 */
package info.dornezo.xianzhi.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Null description and due date are passed through as given; returns the repository's Boolean.
 */
internal suspend fun writeChecklistUpdate(viewModel: ChecklistViewModel, checklistId: Long, name: String, description: String?, dueDate: Long?): Boolean {
    return withContext(Dispatchers.IO) {
        viewModel.repository.updateChecklist(checklistId, name, description, dueDate)
        }
}
