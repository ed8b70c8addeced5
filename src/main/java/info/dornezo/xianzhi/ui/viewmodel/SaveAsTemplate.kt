/*
 * Asks the repository, on the IO dispatcher, to save a checklist as a named template, and returns
 * the repository's result.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null description is passed to the repository unchanged.
 */
internal suspend fun saveAsTemplate(viewModel: ChecklistViewModel, checklistId: Long, templateName: String, templateDescription: String?): Checklist? {
    // withContext moves the repository call off the caller's dispatcher, and a null result is
    // passed back unchanged.
    return withContext(Dispatchers.IO) {
        viewModel.repository.saveAsTemplate(checklistId, templateName, templateDescription)
    }
}
