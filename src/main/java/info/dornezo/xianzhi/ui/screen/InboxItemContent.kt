/*
 * Renders one inbox row by passing an InboxItem to homeInboxItem, together with edit and delete
 * callbacks built from InboxEditAction and InboxDeleteAction. The private InboxItemContent looks
 * up the item by index inside a lazy list item. The public InboxListItem takes the item directly.
 * Both remember each callback keyed on the item, so the same action object is kept across
 * recompositions until a different item arrives.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.ui.components.homeInboxItem

import info.dornezo.xianzhi.data.model.InboxItem

/**
 * 收集箱项目内容组件
 */
private class InboxItemContent(
    private val items: List<InboxItem>,
    private val editingInboxItem: MutableState<InboxItem?>,
    private val deletingInboxItemId: MutableState<Long?>,
    private val showDeleteConfirmDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        with(scope) {
            // idx must lie within items, because the item is read by position with no check.
            val item = items[idx]
            homeInboxItem(
                item = item,
                onEdit = remember(item) { InboxEditAction(item, editingInboxItem) },
                onDelete = remember(item) { InboxDeleteAction(item, deletingInboxItemId, showDeleteConfirmDialog) }
            )
        }
    }
}

/**
 * One inbox row on Home: a tap starts editing the item, the bin asks before deleting it.
 */
@Composable
fun InboxListItem(
    item: InboxItem,
    editingInboxItem: MutableState<InboxItem?>,
    deletingInboxItemId: MutableState<Long?>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    homeInboxItem(
        item = item,
        onEdit = remember(item) { InboxEditAction(item, editingInboxItem) },
        onDelete = remember(item) { InboxDeleteAction(item, deletingInboxItemId, showDeleteConfirmDialog) }
    )
}
