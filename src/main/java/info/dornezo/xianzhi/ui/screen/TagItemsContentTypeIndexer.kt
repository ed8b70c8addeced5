/*
 * Turns a per-tag content-type function into an index lookup over items for a lazy list.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Tag

class TagItemsContentTypeIndexer(
    private val contentType: (Tag) -> Any?,
    private val items: List<Tag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
