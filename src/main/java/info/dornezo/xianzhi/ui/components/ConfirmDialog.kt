/*
 * Shows a Material 3 alert dialog with a title, body text, a confirm button and a fixed cancel
 * button. Both cancel and a tap outside call onDismissRequest. onConfirm does not close the
 * dialog, so the caller must hide it there too.
 */
package info.dornezo.xianzhi.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** A yes/no question; isDanger paints the confirm button in the error colour. */
@Composable
fun ConfirmDialog(
    onDismissRequest: () -> Unit,
    title: String,
    text: String,
    confirmText: String = "确定",
    isDanger: Boolean = false,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Only the label colour follows isDanger; the button and its click stay the same.
                Text(confirmText, color = if (isDanger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("取消") } }
    )
}
