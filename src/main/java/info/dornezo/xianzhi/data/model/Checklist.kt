package info.dornezo.xianzhi.data.model

import org.litepal.LitePal
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

data class Checklist(
    var id: Long = 0, // 主键
    @Column(nullable = false)
    var name: String = "",
    var description: String? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    @Column(defaultValue = "0.0")
    var progress: Float = 0.0f, // 进度
    @Column(defaultValue = "0")
    var isCompleted: Boolean = false, // 是否已完成
    @Column(defaultValue = "0")
    var isTemplate: Boolean = false, // 是否是模板
    var dueDate: Long? = null,
    @Column(defaultValue = "0")
    var sortWeight: Int = 0,
    var serverId: Long? = null
) : LitePalSupport() {

    val currentStatus: ChecklistStatus
        get() = when {
            isCompleted -> ChecklistStatus.COMPLETED
            // Completion takes precedence over the due date. A checklist due exactly now is still
            // in progress because the comparison is strict.
            dueDate != null && System.currentTimeMillis() > dueDate!! -> ChecklistStatus.OVERDUE
            else -> ChecklistStatus.IN_PROGRESS
        }

    fun getTagIds(): List<Long> {
        return LitePal.where("checklistId = ?", id.toString())
            .find(ChecklistTag::class.java)
            .map { it.tagId }
    }

    val tags: List<Tag> get() {
        val checklistTagRelations = LitePal.where("checklistId = ?", id.toString())
            .find(ChecklistTag::class.java)

        // Returning early keeps substring(1) from running on an empty string, where it would
        // throw.
        if (checklistTagRelations.isEmpty()) {
            return emptyList()
        }

        val tagIds = checklistTagRelations.map { it.tagId.toString() }
        // If the join yields tag ids 3, 5 and 9, ",?,?,?" is trimmed to "?,?,?" and the ids are
        // bound as string arguments.
        val placeholders = ",?".repeat(tagIds.size).substring(1)
        val whereCondition = "id IN ($placeholders)"

        return LitePal.where(whereCondition, *tagIds.toTypedArray()).find(Tag::class.java)
    }

    val todoCount: Int get() {
        return LitePal.where("checklistId = ?", id.toString())
            .count(Todo::class.java)
    }
}
