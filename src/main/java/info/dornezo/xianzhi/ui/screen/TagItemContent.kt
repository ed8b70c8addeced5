/*
 * Provides two tag renderers for a lazy list: a plain chip for each index, and a chip whose
 * selection comes from a shared SnapshotStateList and is toggled on click.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.components.TagChip

class TagItemContent(
    private val items: List<Tag>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        TagChip(items[index])
    }
}

// Renders one selectable tag chip of the tag list.
class SelectableTagItemContent(
    private val items: List<Tag>,
    private val selectedTags: SnapshotStateList<Tag>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tag = items[index]
        // Matching is by id, so a stored tag counts as selected even if its other fields differ.
        val selected = selectedTags.any { it.id == tag.id }
        TagChip(
            tag = tag,
            onClick = remember(tag) { TagSelectionToggle(selectedTags, tag) },
            selected = selected
        )
    }
}
