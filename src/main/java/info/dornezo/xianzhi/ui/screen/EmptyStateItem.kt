/*
 * Shows a centered message for an empty list, worded from two shared states: the selected tag and
 * the current tab.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Tag

class EmptyStateItem(
    private val selectedTagState: State<Tag?>,
    private val tabState: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.renderEmptyState() {
        // Full width and a fixed 200dp height give the message a set area to center in.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            contentAlignment = Alignment.Center
        ) {
            // With a tag selected, the text says that no item has that tag; with no tag, it
            // invites creating the first one. Tab 0 names lists and any other tab value names
            // templates, so tab 1 with no tag gives the template prompt.
            Text(
                text = if (selectedTagState.value != null) {
                    "没有包含该标签的${if (tabState.value == 0) "清单" else "模板"}"
                } else {
                    "点击 + 按钮创建您的第一个${if (tabState.value == 0) "清单" else "模板"}"
                },
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
