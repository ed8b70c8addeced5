/*
 * LitePal entity for a tag with a unique name and a hex color string. The checklists that use a
 * tag are found through ChecklistTag rows matched on tagId, then loaded by id in one IN query.
 */
package info.dornezo.xianzhi.data.model

import org.litepal.LitePal
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

class Tag : LitePalSupport() {
    var id: Long = 0 // 主键
    @Column(nullable = false, unique = true)
    var name: String = ""
    @Column(defaultValue = "#FF6200EE") // 默认颜色 (Material Purple)
    var color: String = "#FF6200EE" // 存储颜色的 Hex 值，例如 "#FF5733"
    var createdAt: Long = System.currentTimeMillis()
    var updatedAt: Long = System.currentTimeMillis()
    var serverId: Long? = null

    /**
     * 获取所有使用此标签的 Checklist。
     * @return 关联的所有 Checklist 列表。
     */
    fun getChecklists(): List<Checklist> {
        val checklistTagRelations = LitePal.where("tagId = ?", id.toString())
            .find(ChecklistTag::class.java)

        if (checklistTagRelations.isEmpty()) {
            return emptyList()
        }

        val checklistIds = checklistTagRelations.map { it.checklistId.toString() }
        // For example, two ids give ",?,?", which is trimmed to "?,?". The empty check above keeps
        // substring(1) from running on an empty string.
        val placeholders = ",?".repeat(checklistIds.size).substring(1)
        val whereCondition = "id IN ($placeholders)"

        return LitePal.where(whereCondition, *checklistIds.toTypedArray())
            .find(Checklist::class.java)
    }

    /**
     * 获取使用此标签的非模板 Checklist 数量。
     * @return 关联的非模板 Checklist 数量。
     */
    fun getNonTemplateChecklistCount(): Int {
        // Loads every linked checklist and filters out templates in memory rather than counting in
        // SQL.
        return getChecklists().count { !it.isTemplate }
    }
}
