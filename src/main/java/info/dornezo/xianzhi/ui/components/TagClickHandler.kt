/*
 * Zero-argument function object that calls onTagClick with its bound tag when invoked.
 */
package info.dornezo.xianzhi.ui.components

import info.dornezo.xianzhi.data.model.Tag

class TagClickHandler(private val onTagClick: (Tag) -> Unit, private val tag: Tag) : () -> Unit {
    override operator fun invoke() = onClick()
    fun onClick() {
        onTagClick(tag)
    }
}
