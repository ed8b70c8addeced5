package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** 清单响应：ChecklistRequest 的字段加上服务端 id。 */
@Serializable
@Keep
data class ChecklistResponse(
    val id: Long,
    val name: String,
    val description: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long?,
    val isCompleted: Boolean,
    val isTemplate: Boolean,
    val dueDate: Long?,
    val sortWeight: Int,
    val tagIds: List<Long>
)
