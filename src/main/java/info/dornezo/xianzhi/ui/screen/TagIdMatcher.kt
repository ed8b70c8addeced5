/*
 * Function-object predicate that matches any tag whose id equals the given tag's id.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Tag

class TagIdMatcher(
    private val tag: Tag
) : (Tag) -> Boolean {

    override fun invoke(candidate: Tag): Boolean {
        return candidate.id == tag.id
    }
}
