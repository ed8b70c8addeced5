/*
 * Provides the tag dialogs and the tag list row. AddTagDialog and EditTagDialog both render
 * TagFormDialog, which keeps the name and the chosen colour in local state and returns them
 * through onConfirm. Colours come from a fixed palette of hex strings, shown as tappable circles
 * with the chosen one outlined. Parsing a stored colour string falls back to grey, so a malformed
 * Tag.color still draws. Delete is offered only in the edit form, where onDelete is given.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.data.model.Tag

/** The colours a tag can take, as the hex strings Tag.color stores. */
private val tagColors = listOf("#FF6200EE", "#FFE53935", "#FFFB8C00", "#FF43A047", "#FF1E88E5", "#FF8E24AA", "#FF757575")

/**
 * android.graphics.Color.parseColor throws on a string it cannot read; runCatching turns that into
 * Color.Gray instead of a crash.
 */
private fun parseColor(hex: String) = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Gray)

/** 新建标签对话框：名称和颜色。 */
@Composable
fun AddTagDialog(onDismiss: () -> Unit, onConfirm: (name: String, color: String) -> Unit) {
    // A new tag starts with an empty name and the first palette colour; the null onDelete hides
    // the delete button.
    TagFormDialog("新建标签", "", tagColors.first(), onDismiss, onConfirm, onDelete = null)
}

/** 编辑标签对话框：名称和颜色，可删除。 */
@Composable
fun EditTagDialog(tag: Tag, onDismiss: () -> Unit, onConfirm: (name: String, color: String) -> Unit, onDelete: () -> Unit) {
    // The form starts from the tag's stored name and colour; a stored colour outside the palette
    // shows no outlined circle until another one is picked.
    TagFormDialog("编辑标签", tag.name, tag.color, onDismiss, onConfirm, onDelete)
}

/**
 * Holds the form for both dialogs; only onConfirm and onDelete see the result, and nothing is
 * saved here.
 */
@Composable
private fun TagFormDialog(
    title: String,
    initialName: String,
    initialColor: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
    onDelete: (() -> Unit)?
) {
    // The state is remembered without keys, so it is seeded from the initial values only on first
    // composition.
    var name by remember { mutableStateOf(initialName) }
    var color by remember { mutableStateOf(initialColor) }
    XianzhiDialog(onDismissRequest = onDismiss, title = title) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("标签名称") },
            singleLine = true
        )
        Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares strings exactly, so a stored colour matches a circle only when
            // written the same way, letter case included.
            tagColors.forEach { hex ->
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(parseColor(hex), CircleShape)
                        .border(if (hex == color) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                        .clickable { color = hex }
                        .semantics { contentDescription = "颜色 $hex" }
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            if (onDelete != null) {
                TextButton(onClick = onDelete) { Text("删除", color = MaterialTheme.colorScheme.error) }
            }
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss, content = DialogLambdas.cancelButtonContent)
            // Save is disabled for a blank name, but the name is passed untrimmed; the colour
            // always holds a value, since it starts from the initial one.
            Button(onClick = { onConfirm(name, color) }, enabled = name.isNotBlank(), content = DialogLambdas.confirmButtonContent)
        }
    }
}

/** 标签列表行：色点和名称，点击编辑，垃圾桶删除。 */
@Composable
fun TagItem(tag: Tag, onTagClick: () -> Unit, onDeleteClick: () -> Unit) {
    // A tap on the card edits the tag; the bin calls onDeleteClick directly, with no confirm step
    // here.
    Card(onClick = onTagClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(16.dp).background(parseColor(tag.color), CircleShape))
            Text(tag.name, modifier = Modifier.weight(1f).padding(start = 12.dp))
            IconButton(onClick = onDeleteClick) {
                Icon(Icons.Outlined.Delete, contentDescription = "删除 ${tag.name}")
            }
        }
    }
}
