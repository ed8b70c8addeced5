package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.ui.components.TagChip
import info.dornezo.xianzhi.data.model.Tag

/**
 * Draws the chip for the tag at the given index. The index must lie within items.
 */
class TagItemContent(
    private val items: List<Tag>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        TagChip(items[index])
    }
}
