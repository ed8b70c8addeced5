/*
 * Holds one habit record for kotlinx.serialization, including its schedule, reminder, archive
 * state and tag ids.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class, so its serializer and field
 * names survive.
 */
@Keep
@Serializable
data class HabitResponse(
    val id: Long,
    val title: String,
    val description: String?,
    val icon: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val sortOrder: Int,
    val isArchived: Boolean,
    val habitType: Int,
    val frequencyType: Int,
    val frequencyValue: String?,
    val targetDays: Int?,
    val timeOfDay: Int,
    val reminderTime: String?,
    val tagIds: List<Long>
)
