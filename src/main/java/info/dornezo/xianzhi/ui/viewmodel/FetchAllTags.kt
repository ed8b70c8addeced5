/*
 * Loads every tag from the checklist view model's tagRepository and returns the repository's list
 * unchanged to a suspending caller.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchAllTags(viewModel: ChecklistViewModel): List<Tag> {
    // Runs the tag query on the IO dispatcher, off the caller's thread.
    return withContext(Dispatchers.IO) {
        viewModel.tagRepository.getTags()
    }
}
