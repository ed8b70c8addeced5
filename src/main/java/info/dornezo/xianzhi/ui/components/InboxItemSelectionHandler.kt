/*
 * Maps a Boolean selection change to a list: true reports only this item, false reports an empty
 * list.
 */
package info.dornezo.xianzhi.ui.components

import info.dornezo.xianzhi.data.model.InboxItem

class InboxItemSelectionHandler(private val onSelectionChanged: (List<InboxItem>) -> Unit, private val item: InboxItem) : (Boolean) -> Unit {
    override operator fun invoke(selected: Boolean) {
        if (selected) onSelectionChanged(listOf(item)) else onSelectionChanged(emptyList())
    }
}
