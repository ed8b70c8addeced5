/*
 * Serializable request body for one habit's record on a date, with completion counts and optional
 * completed sub-item ids.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class HabitRecordRequest(
    val habitId: Long,
    val date: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isCompleted: Boolean,
    val totalCount: Int,
    val completedCount: Int,
    val completedSubItemIds: List<Long>? = null,
)
