/*
 * Stores one habit's progress for one date as a LitePal row, tied to its Habit through habitId,
 * with completedCount and totalCount kept alongside the isCompleted flag.
 */
package info.dornezo.xianzhi.data.model

import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

class HabitRecord : LitePalSupport() {

    var id: Long = 0L
    var serverId: Long? = null

    @Column(nullable = false)
    var habitId: Long = 0L

    @Column(nullable = false)
    var date: String = ""

    @Column(defaultValue = "0")
    var isCompleted: Boolean = false

    @Column(defaultValue = "0")
    var completedCount: Int = 0

    @Column(defaultValue = "0")
    var totalCount: Int = 0

    var completedSubItemIds: String? = null

    @Column(defaultValue = "0")
    var isSynced: Boolean = false

    var createdAt: Long = System.currentTimeMillis()
    var updatedAt: Long = System.currentTimeMillis()
}
