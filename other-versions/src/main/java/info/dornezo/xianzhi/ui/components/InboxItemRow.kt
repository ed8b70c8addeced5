/*
 * Renders one inbox row by index: it looks up the item, checks whether selectedItems contains it,
 * and passes a remembered InboxItemSelectionHandler to showInboxItemCard.
 */
package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import info.dornezo.xianzhi.data.model.InboxItem

class InboxItemRow(private val items: List<InboxItem>, private val selectedItems: List<InboxItem>, private val onSelectionChanged: (List<InboxItem>) -> Unit) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isSelected = selectedItems.contains(item)
        // Keyed on the callback and item, so recomposition reuses the same handler until either of
        // them changes.
        val onSelectedChange = remember(onSelectionChanged, item) {
            InboxItemSelectionHandler(onSelectionChanged, item)
        }
        showInboxItemCard(item, isSelected, onSelectedChange)
    }
}
