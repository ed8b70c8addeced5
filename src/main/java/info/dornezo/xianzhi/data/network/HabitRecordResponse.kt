/*
 * Holds one habit record decoded through kotlinx.serialization, with its dates, completion flag,
 * counts and completed sub-item ids.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class; completedSubItemIds can be null.
 */
@Keep
@Serializable
data class HabitRecordResponse(
        val id: Long,
        val habitId: Long,
        val date: String,
        val createdAt: Long,
        val updatedAt: Long,
        val isCompleted: Boolean,
        val totalCount: Int,
        val completedCount: Int,
        val completedSubItemIds: List<Long>?
)
