/*
 * Fetches the repository's templates for one tag id and hands that list back to a suspending
 * caller unchanged.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchTemplatesByTag(viewModel: ChecklistViewModel, tagId: Long): List<Checklist> {
    // Runs the lookup of templates by tag on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        viewModel.repository.getTemplatesByTag(tagId)
    }
}
