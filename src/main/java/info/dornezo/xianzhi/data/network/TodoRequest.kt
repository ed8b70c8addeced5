package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * API 请求 - 待办
 */
@Serializable
@Keep
data class TodoRequest(
    val title: String,
    val description: String? = null,
    val isCompleted: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
    val completionTime: Long? = null,
    val sortOrder: Int = 0,
    val checklistId: Long? = null,
    val habitId: Long? = null,
    val todoType: Int = 1,
    val parentTodoId: Long? = null,
    val level: Int = 0,
    val isExpanded: Boolean = true,
    val childCount: Int = 0,
    val tagIds: List<Long> = emptyList()
)
