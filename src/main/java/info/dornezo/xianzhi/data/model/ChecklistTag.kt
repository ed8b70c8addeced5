/*
 * A LitePal table row that links one checklist id to one tag id.
 */
package info.dornezo.xianzhi.data.model

import org.litepal.crud.LitePalSupport

class ChecklistTag : LitePalSupport() {
    var id: Long = 0
    var checklistId: Long = 0
    var tagId: Long = 0
}
