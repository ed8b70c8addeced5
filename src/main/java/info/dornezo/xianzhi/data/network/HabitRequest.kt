/*
 * Holds a habit's fields as a kotlinx-serializable request body; callers must supply only title
 * and timestamps, since every other field has a default.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class HabitRequest(
    val title: String,
    val description: String? = null,
    val icon: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val sortOrder: Int = 0,
    val isArchived: Boolean = false,
    val habitType: Int = 1,
    val frequencyType: Int = 1,
    val frequencyValue: String? = null,
    val targetDays: Int? = null,
    val timeOfDay: Int = 0,
    val reminderTime: String? = null,
    val tagIds: List<Long> = emptyList()
)
