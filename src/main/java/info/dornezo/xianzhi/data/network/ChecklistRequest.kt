/*
 * Holds a checklist's fields as a kotlinx serialization payload; callers must give name and both
 * timestamps, while the other fields default.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Serializable
@Keep
data class ChecklistRequest(
    val name: String,
    val description: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val isCompleted: Boolean = false,
    val isTemplate: Boolean = false,
    val dueDate: Long? = null,
    val sortWeight: Int = 0,
    val tagIds: List<Long> = emptyList()
)
