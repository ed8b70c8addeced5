/*
 * Renders a centered label for a view-all card inside a ColumnScope, showing how many checklists
 * exist; the number is the size of the list that getChecklistItems returns for the held State.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Checklist

class ViewAllCardContent(private val checklists: State<List<Checklist>>) {
    @Composable
    fun renderContent(scope: ColumnScope) {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            // The size is joined into the text by string concatenation, so five checklists make
            // the label end in (5).
            Text("查看全部清单 (" + getChecklistItems(checklists).size + ")", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}
