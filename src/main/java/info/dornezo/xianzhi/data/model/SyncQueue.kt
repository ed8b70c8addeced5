/*
 * LitePal-persisted record of one queued sync operation, linking a local row to an optional server
 * id; createdAt is stamped when the object is constructed.
 */
package info.dornezo.xianzhi.data.model

import org.litepal.crud.LitePalSupport

class SyncQueue : LitePalSupport() {
    var id: Long = 0
    var resourceType: String = ""
    var action: String = ""
    var localRefId: Long = 0
    var serverId: Long? = null
    var payload: String = ""
    var status: Int = 0
    var errorMsg: String? = null
    var retryCount: Int = 0
    var createdAt: Long = System.currentTimeMillis()
}
