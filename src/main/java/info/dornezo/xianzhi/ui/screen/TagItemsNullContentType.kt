/*
 * Content-type function that returns null for every tag.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Tag

object TagItemsNullContentType : (Tag) -> Nothing? {
    override fun invoke(tag: Tag) = null
}
