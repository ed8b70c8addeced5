package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Checklist

// Maps a list index to the content type of the template at that index.
class TemplateItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Checklist>
) : (Int) -> Any? {
    /**
     * The index must be within items, or an IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
