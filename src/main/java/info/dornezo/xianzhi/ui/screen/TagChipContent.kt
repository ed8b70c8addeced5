/*
 * Draws the tag chip at one index of the list, shown as selected when its id matches the current
 * filter tag.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.ui.viewmodel.PureTodoViewModel

import info.dornezo.xianzhi.ui.components.TagChip

@Composable
fun TagChipContent(tags: List<Tag>, model: PureTodoViewModel, index: Int, tagsState: State<Tag?>) {
    // Throws if index is outside the list.
    val tag = tags[index]
    // Tags are matched by id, and the left side is null when no tag is being filtered.
    val selected = (tagsState.value?.id == tag.id)
    val onClick: () -> Unit = TagFilterAction(selected, model, tag)
    TagChip(
        tag = tag,
        selected = selected,
        onClick = onClick,
    )
}
