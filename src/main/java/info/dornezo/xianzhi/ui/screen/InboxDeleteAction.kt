/*
 * Serves as a no-argument callback for one inbox item. Invoking it runs requestDelete, which
 * passes the item's id to setPendingDeleteId and then passes true to updateDeleteDialog. No item
 * is removed in this class.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.MutableState

import info.dornezo.xianzhi.data.model.InboxItem

/**
 * 收集箱项目删除操作
 */
internal class InboxDeleteAction(
    private val item: InboxItem,
    private val deletingInboxItemId: MutableState<Long?>,
    private val showDeleteConfirmDialog: MutableState<Boolean>
): () -> Unit {
    fun requestDelete() {
        setPendingDeleteId(deletingInboxItemId, item.id)
        updateDeleteDialog(showDeleteConfirmDialog, true)
    }

    override fun invoke() {
        requestDelete()
    }
}
