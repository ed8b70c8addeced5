package info.dornezo.xianzhi.data.model

import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

class Todo : LitePalSupport() {
    var id: Long = 0 // 主键
    @Column(nullable = false)
    var title: String = ""
    var description: String? = null
    @Column(defaultValue = "0")
    var isCompleted: Boolean = false
    var completionTime: Long? = null
    var createdAt: Long = System.currentTimeMillis()
    var updatedAt: Long = System.currentTimeMillis()

    // 将待办事项关联到清单
    var checklistId: Long? = null

    var parentTodoId: Long? = null
    @Column(defaultValue = "0")
    var level: Int = 0
    @Column(defaultValue = "1")
    var isExpanded: Boolean = true
    @Column(defaultValue = "0")
    var sortOrder: Int = 0
    @Column(defaultValue = "1")
    var todoType: Int = TodoType.CHECKLIST_TODO.value
    var habitId: Long? = null
    @Column(defaultValue = "0")
    var childCount: Int = 0
    var serverId: Long? = null

    companion object {
        // 创建一个新的待办事项
        fun createTodo(): Todo {
            // The timestamps come from the clock at construction, not at save.
            return Todo()
        }
    }
}
