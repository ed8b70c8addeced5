/*
 * Turns a per-tag key function into an index lookup over items for lazy list keys.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Tag

class TagItemsKeyIndexer(
    private val key: (Tag) -> Any,
    private val items: List<Tag>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
