package info.dornezo.xianzhi.data.model

enum class TodoType(val value: Int, val displayName: String) {
    PURE_TODO(0, "待办"),
    CHECKLIST_TODO(1, "清单Todo"),
    INBOX_TODO(2, "收集箱Todo"),
    HABIT_TODO(3, "习惯Todo");

    companion object {
        // Unknown values fall back to CHECKLIST_TODO
        fun fromValue(value: Int): TodoType = entries.find { it.value == value } ?: CHECKLIST_TODO
        /**
         * These checks compare the raw code, so an unknown value such as 7 fails isChecklistTodo
         * even though fromValue(7) returns CHECKLIST_TODO.
         */
        fun isPureTodo(value: Int): Boolean = value == PURE_TODO.value
        fun isChecklistTodo(value: Int): Boolean = value == CHECKLIST_TODO.value
        fun isInboxTodo(value: Int): Boolean = value == INBOX_TODO.value
        fun isHabitTodo(value: Int): Boolean = value == HABIT_TODO.value
    }
}
