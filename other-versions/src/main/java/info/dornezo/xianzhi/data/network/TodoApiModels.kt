package info.dornezo.xianzhi.data.network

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

/**
 * type is the only required schedule field; weekday, dayOfMonth, date, cycle, anchorDate and
 * timeSlot are each optional, and nothing here ties a field to a type.
 */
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

/**
 * deadlineTimeId links a habit to a DeadlineTimeResponse by id; endDate may be null, the flags
 * default to false and the style strings to empty.
 */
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

/**
 * timestamp defaults to 0, so a response without it reads as zero.
 */
data class ServerTimeResponse(
    val timestamp: Long = 0,
)

/**
 * archived and calendarHidden default to null here, while HabitResponse defaults them to false;
 * HabitArchiveRequest sends only the archived flag.
 */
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
