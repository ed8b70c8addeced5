package info.dornezo.xianzhi.data.network

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails if either key is absent.
 */
@Serializable
@Keep
data class ChecklistWithTodosResponse(
    val checklist: ChecklistResponse,
    val todos: List<TodoResponse>
)
