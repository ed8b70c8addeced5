package info.dornezo.xianzhi.data.model

import org.litepal.crud.LitePalSupport

class TodoTag : LitePalSupport() {
    var id: Long = 0
    var todoId: Long = 0
    var tagId: Long = 0
}
