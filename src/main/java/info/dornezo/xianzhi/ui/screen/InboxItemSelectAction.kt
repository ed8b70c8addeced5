/*
 * Click callback that passes the captured inbox item's id to onSelect and then calls onDone, in
 * that order.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.InboxItem

class InboxItemSelectAction(
    private val onSelect: (Long) -> Unit,
    private val item: InboxItem,
    private val onDone: () -> Unit,
) : () -> Unit {
    fun confirmSelection() {
        onSelect(item.id)
        onDone()
    }

    override fun invoke() {
        confirmSelection()
    }
}
