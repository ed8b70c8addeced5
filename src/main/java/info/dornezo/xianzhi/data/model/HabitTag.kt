/*
 * LitePal row linking one habit id to one tag id.
 */
package info.dornezo.xianzhi.data.model

import org.litepal.crud.LitePalSupport

class HabitTag : LitePalSupport() {

    var id: Long = 0L
    var habitId: Long = 0L
    var tagId: Long = 0L
}
