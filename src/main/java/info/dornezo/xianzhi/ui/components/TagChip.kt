/*
 * Renders a Tag as a FilterChip whose label and selected fill use the tag's stored colour string,
 * with gray as the fallback when that string cannot be parsed.
 */
package info.dornezo.xianzhi.ui.components

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import info.dornezo.xianzhi.data.model.Tag

/** A tag's name on a chip tinted with the tag's colour; selected chips are filled. */
@Composable
fun TagChip(
    tag: Tag,
    selected: Boolean = false,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Color.parseColor throws for strings it cannot read, such as "#12"; runCatching turns any
    // such failure into Color.Gray, so a bad stored colour does not throw out of composition.
    val color = runCatching { Color(android.graphics.Color.parseColor(tag.color)) }.getOrDefault(Color.Gray)
    // Selected, the chip is filled with the tag colour and its label turns white; unselected, only
    // the label carries the colour.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(tag.name) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(
            labelColor = color,
            selectedContainerColor = color,
            selectedLabelColor = Color.White
        )
    )
}
