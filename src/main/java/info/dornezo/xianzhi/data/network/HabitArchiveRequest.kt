/*
 * Serializable request body setting whether a habit is archived, with its update time.
 */
package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class HabitArchiveRequest(
    val isArchived: Boolean,
    val updatedAt: Long,
)
