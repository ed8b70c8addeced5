/*
 * Holds one decoded sync batch: changed records of five kinds, the ids deleted for each kind, a
 * server timestamp and a continuation flag.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class FullSyncResponse(
    val checklists: List<ChecklistResponse>,
    val todos: List<TodoResponse>,
    val habits: List<HabitResponse>,
    val habitRecords: List<HabitRecordResponse>,
    val tags: List<TagResponse>,
    val deletedTodoIds: List<Long>,
    val deletedChecklistIds: List<Long>,
    val deletedHabitIds: List<Long>,
    val deletedHabitRecordIds: List<Long>,
    val deletedTagIds: List<Long>,
    val serverTime: Long,
    val hasMore: Boolean,
)
