/*
 * Draws one TagChip per index, selected when selectedTags holds a tag with the same id.
 */
package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import info.dornezo.xianzhi.data.model.Tag

class TagChipRow(private val items: List<Tag>, private val selectedTags: List<Tag>, private val onTagClick: (Tag) -> Unit) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val tag = items[index]
        // Because tags are matched by id, a different Tag instance with the same id still shows as
        // selected.
        val isSelected = selectedTags.any { it.id == tag.id }
        // Remembered per callback and tag, so the handler survives recomposition.
        val onClick = remember(onTagClick, tag) {
            TagClickHandler(onTagClick, tag)
        }
        TagChip(tag = tag, selected = isSelected, onClick = onClick)
    }
}
