package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 待办事项响应模型
 */
@Serializable
@Keep
data class TodoResponse(
    val id: Long,
    val title: String,
    val description: String?,
    val isCompleted: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val completionTime: Long?,
    val sortOrder: Int,
    val checklistId: Long?,
    val habitId: Long?,
    val todoType: Int,
    val parentTodoId: Long?,
    val level: Int,
    val isExpanded: Boolean,
    val childCount: Int,
    val tagIds: List<Long>
)
