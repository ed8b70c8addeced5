package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.State
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

class TagToggleAction(
    private val tag: Tag,
    private val viewModel: ChecklistViewModel,
    private val selectedTagState: State<Tag?>
) {
    /**
     * Tapping the already selected tag clears the filter; any other tag replaces it. Tags match by
     * id, not by instance.
     */
    fun toggle() {
        val currentTag = selectedTag(selectedTagState)
        if (currentTag != null && tag.id == currentTag.id) {
            viewModel.selectTag(null)
        } else {
            viewModel.selectTag(tag)
        }
    }
}
