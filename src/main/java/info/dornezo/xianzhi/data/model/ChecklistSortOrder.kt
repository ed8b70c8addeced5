/*
 * Lists the checklist sort orders, each pairing a stored integer with a display label. fromValue
 * maps a stored integer back and falls back to newest-modified-first for unknown values.
 */
package info.dornezo.xianzhi.data.model

enum class ChecklistSortOrder(val value: Int, val displayName: String) {
    BY_NAME_ASC(0, "名称 (A-Z)"),
    BY_NAME_DESC(1, "名称 (Z-A)"),
    BY_CREATION_DATE_DESC(2, "创建日期 (新到旧)"),
    BY_CREATION_DATE_ASC(3, "创建日期 (旧到新)"),
    BY_MODIFICATION_DATE_DESC(4, "修改日期 (新到旧)"),
    BY_MODIFICATION_DATE_ASC(5, "修改日期 (旧到新)"),
    BY_DUE_DATE_ASC(6, "截止日期 (早到晚)"),
    BY_DUE_DATE_DESC(7, "截止日期 (晚到早)");

    companion object {
        fun fromValue(value: Int): ChecklistSortOrder {
            return entries.find { it.value == value } ?: BY_MODIFICATION_DATE_DESC
        }
    }
}
