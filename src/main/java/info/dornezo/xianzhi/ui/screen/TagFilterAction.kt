/*
 * Builds the chip click handler that switches the view model's tag filter between this tag and
 * none.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.PureTodoViewModel

/**
 * 点击已选中的标签时取消筛选，否则按该标签筛选
 */
@Composable
fun TagFilterAction(selected: Boolean, model: PureTodoViewModel, tag: Tag): () -> Unit {
    // Keyed on all three inputs, so a change in selection gives a new lambda instead of one
    // holding an old selected value.
    return remember(selected, model, tag) {
        {
            if (selected) {
                model.selectTag(null)
            } else {
                model.selectTag(tag)
            }
        }
    }
}
