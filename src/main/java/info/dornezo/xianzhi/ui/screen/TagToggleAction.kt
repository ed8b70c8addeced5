/*
 * Toggles tag selection in two ways: a single selected tag through the view model, or membership
 * in a shared list.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

class TagToggleAction(
    private val tag: Tag,
    private val viewModel: ChecklistViewModel,
    private val selectedTagState: State<Tag?>
) {
    fun toggle() {
        val currentTag = selectedTagState.value
        // Tags are compared by id, so tapping the already selected tag clears it. Any other tap,
        // including one with nothing selected, selects this tag.
        if (currentTag != null && tag.id == currentTag.id) {
            viewModel.selectTag(null)
        } else {
            viewModel.selectTag(tag)
        }
    }
}

class TagSelectionToggle(
    private val selectedTags: SnapshotStateList<Tag>,
    private val tag: Tag
) : () -> Unit {

    override fun invoke() {
        toggleTag()
    }

    private fun toggleTag() {
        // Membership is checked by id, so a different Tag object with the same id counts as
        // already selected.
        if (selectedTags.any { it.id == tag.id }) {
            selectedTags.removeAll(TagIdMatcher(tag))
        } else {
            selectedTags.add(tag)
        }
    }
}
