package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import info.dornezo.xianzhi.data.model.Tag

/**
 * Toggles selection by id, so another Tag instance with the same id counts as selected.
 */
class TagToggleAction(
    private val selectedTags: SnapshotStateList<Tag>,
    private val tag: Tag
) : () -> Unit {

    override fun invoke() {
        toggleTag()
    }

    private fun toggleTag() {
        if (selectedTags.any { it.id == tag.id }) {
            // Removes every entry with this id, not just the first.
            selectedTags.removeAll(TagIdMatcher(tag))
        } else {
            selectedTags.add(tag)
        }
    }
}
