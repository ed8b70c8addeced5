package info.dornezo.xianzhi.data.network

import info.dornezo.xianzhi.data.model.ResultData

import unnamed.ApiClient

/**
 * Every field has a default, so the class also gets a no-argument constructor; an absent title
 * becomes the empty string.
 */
data class TodoResponse(
    val id: Long = 0,
    val needEnsure: Boolean = false,
    val title: String = "",
    val description: String? = null,
    val useDeadline: Boolean = false,
    val deadline: String? = null,
    val reusable: Boolean = false,
    val useRemindTime: Boolean = false,
    val remindTime: String? = null,
    val isCompleted: Boolean = false,
    val tagIds: List<Long> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null,
)

data class TodoProgressResponse(
    val todoId: Long,
    val completed: Boolean,
    val requestId: String,
)

data class TodoRequest(
    val needEnsure: Boolean,
    val title: String,
    val description: String? = null,
    val useDeadline: Boolean? = null,
    val deadline: String? = null,
    val reusable: Boolean? = null,
    val useRemindTime: Boolean? = null,
    val remindTime: String? = null,
    val isCompleted: Boolean? = null,
    val tagIds: List<Long>? = null,
)

data class PureTodoSortItem(
    val id: Long,
    val sortIndex: Long,
)

data class PureTodoSortRequest(
    val todos: List<PureTodoSortItem>,
)

data class DeadlineTimeResponse(
    val id: Long,
    val type: String,
    val weekday: Int? = null,
    val dayOfMonth: Int? = null,
    val date: String? = null,
    val cycle: Int? = null,
    val anchorDate: String? = null,
    val timeSlot: String? = null,
    val description: String? = null,
)

data class DeadlineTimeRequest(
    val type: String,
    val weekday: Int? = null,
    val dayOfMonth: Int? = null,
    val date: String? = null,
    val cycle: Int? = null,
    val anchorDate: String? = null,
    val timeSlot: String? = null,
    val description: String? = null,
)

data class HabitResponse(
    val id: Long,
    val title: String,
    val startDate: String,
    val endDate: String? = null,
    val deadlineTimeId: Long,
    val archived: Boolean = false,
    val calendarHidden: Boolean = false,
    val listStyle: String = "",
    val calendarStyle: String = "",
    val createdAt: String? = null,
)

data class HabitRecordResponse(
    val id: Long,
    val habitId: Long,
    val finishDate: String,
    val finishTime: String? = null,
)

data class HabitProgressResponse(
    val habitId: Long,
    val recordId: Long,
    val requestId: String,
)

data class BatchSortItem(
    val id: Long,
    val sortIndex: Long,
)

data class BatchSortRequest(
    val habits: List<BatchSortItem>,
)

data class ChecklistResponse(
    val id: Long,
    val title: String,
    val reusable: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)

data class ChecklistWithTodosResponse(
    val checklist: ChecklistResponse,
    val todos: List<TodoResponse> = emptyList(),
)

data class ChecklistRequest(
    val title: String,
    val reusable: Boolean,
)

data class CreateFromTemplateRequest(
    val title: String,
)

data class SortItem(
    val id: Long,
    val sortIndex: Long,
)

data class SortRequest(
    val todos: List<SortItem>,
)

data class TagResponse(
    val id: Long = 0,
    val title: String = "",
    val createdAt: String? = null,
)

data class TagRequest(
    val title: String,
)

data class TodoMachineRequest(
    val category: String? = null,
    val sorter: String? = null,
)

data class CreateTodoWithChecklistRequest(
    val checklistId: Long,
    val todo: TodoRequest,
)

data class ServerTimeResponse(
    val timestamp: Long = 0,
)

data class HabitRequest(
    val title: String,
    val startDate: String,
    val endDate: String? = null,
    val deadlineTimeId: Long,
    val archived: Boolean? = null,
    val calendarHidden: Boolean? = null,
)

data class HabitArchiveRequest(
    val archived: Boolean,
)

object TodoApi {
    const val tagPath = "/tag"
    const val CHECKLIST_PATH = "/checklist"

    // Fetches the records of one habit, optionally bounded by from and to.
    suspend fun getHabitRecords(
        token: String,
        habitId: Long,
        from: String?,
        to: String?,
    ): ResultData<List<HabitRecordResponse>> {
        val params = mutableListOf<String>()
        // Each bound is added only when it is non-null, and its string goes into the query exactly
        // as passed.
        from?.let { params.add("from=$it") }
        to?.let { params.add("to=$it") }
        val query = params.joinToString("&")
        // When both from and to are null the query is empty and the path ends in a bare "?"; with
        // only to set it reads "?to=..." with no leading ampersand.
        val path = "/habit/$habitId/records?$query"
        // The token is both the signed value and the bearer credential.
        return ApiClient.get<ResultData<List<HabitRecordResponse>>>(path, token, token = token)
    }

    suspend fun getPureTodos(token: String): ResultData<List<TodoResponse>> {
        val path = "/todo/pure"
        return ApiClient.get<ResultData<List<TodoResponse>>>(path, token, token = token)
    }

    suspend fun getServerTime(token: String): ResultData<ServerTimeResponse> {
        val path = "/todo/server-time"
        return ApiClient.get<ResultData<ServerTimeResponse>>(path, token, token = token)
    }
}
