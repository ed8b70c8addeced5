/*
 * A function object given to a Checkbox as its change callback. It forwards the new checked state
 * for one sub-item to toggleHabitSubItem, and drops it while the habit is archived.
 */
package info.dornezo.xianzhi.ui.screen

import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.HabitsViewModel

class HabitTodoToggleHandler(
    private val habit: Habit,
    private val model: HabitsViewModel,
    private val todo: Todo,
) : (Boolean) -> Unit {
    fun onToggle(completed: Boolean) {
        // Archived habits are read-only
        if (!habit.isArchived) {
            model.toggleHabitSubItem(habit.id, todo.id, completed)
        }
    }

    override fun invoke(completed: Boolean) = onToggle(completed)
}
