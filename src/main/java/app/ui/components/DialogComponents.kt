/*
 * Builds app-styled dialog and tab composables on top of Material 3. The dialog puts a rounded,
 * elevated surface inside a platform Dialog and lays out an optional headline above the caller's
 * content in a padded column. The tab forwards everything to Material Tab and adds a
 * surfaceContainer background.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun XianzhiDialog(
    onDismissRequest: () -> Unit,
    title: String? = null,
    properties: DialogProperties = DialogProperties(),
    content: @Composable (ColumnScope.() -> Unit)
) {
    // Dismissal is left entirely to the caller, and the window behaviour comes from the properties
    // passed in.
    Dialog(
        onDismissRequest = onDismissRequest, properties = properties
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 6.dp
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(24.dp)
            ) {
                // When title is null, no Text is emitted and the 16dp gap is skipped, so the
                // content starts right at the 24dp padding.
                title?.let {
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                // Content runs in ColumnScope, so callers can use weight or align, and it stacks
                // top-down below the title.
                content()
            }
        }
    }
}

@Composable
fun XianzhiTab(
    selected: Boolean, onClick: () -> Unit, text: @Composable (() -> Unit), modifier: Modifier = Modifier
) {
    Tab(
        selected = selected,
        onClick = onClick,
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceContainer),
        text = text
    )
}
