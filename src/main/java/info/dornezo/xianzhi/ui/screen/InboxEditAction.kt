/*
 * Serves as a no-argument callback for one inbox item. Invoking it runs startEditing, which passes
 * this item and the editing state to assignInboxItem.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.MutableState

import info.dornezo.xianzhi.data.model.InboxItem

/**
 * 收集箱项目编辑操作
 */
internal class InboxEditAction(
    private val item: InboxItem,
    private val editingInboxItem: MutableState<InboxItem?>
): () -> Unit {
    fun startEditing() {
        assignInboxItem(editingInboxItem, item)
    }

    override fun invoke() {
        startEditing()
    }
}
