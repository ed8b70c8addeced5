/*
 * LitePal entity for an inbox entry with a required title, an optional description, creation and
 * update timestamps, and an optional serverId.
 */
package info.dornezo.xianzhi.data.model

import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

class InboxItem : LitePalSupport() {
    @Column(nullable = false, unique = true)
    var id: Long = 0 // 主键
    @Column(nullable = false)
    var title: String = ""
    var description: String? = null
    var createdAt: Long = System.currentTimeMillis()
    var updatedAt: Long = System.currentTimeMillis()
    var serverId: Long? = null
}
