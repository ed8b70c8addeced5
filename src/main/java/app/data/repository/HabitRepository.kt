/*
 * Reads and writes habits, their sub-items and their day records in the LitePal database, and
 * queues each change on SyncManager for upload. A write saves the row first and then enqueues it,
 * so the queue entry has the row's id. A delete enqueues first, while the server id is still
 * readable. Sub-items are ordered by sortOrder, then id. toggleSubItem rebuilds a record's counts
 * from the current sub-item list, while setRecordCompleted counts the habit as a single item.
 */
package app.data.repository

import android.content.ContentValues
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

/**
 * Habits, their sub-items (Todo rows of type HABIT_TODO with habitId) and their day records: one
 * HabitRecord per habit and date ("yyyy-MM-dd").
 */
class HabitRepository {

    /**
     * The order is sortOrder, then id, so equal sortOrder values keep creation order; archived
     * habits are left out unless includeArchived is true.
     */
    fun getAllHabits(includeArchived: Boolean): List<Habit> {
        val query = if (includeArchived) LitePal.order("sortOrder, id") else LitePal.where("isArchived = ?", "0").order("sortOrder, id")
        return query.find(Habit::class.java)
    }

    fun getHabit(id: Long): Habit? {
        return LitePal.find(Habit::class.java, id)
    }

    fun createHabit(
        title: String,
        description: String?,
        habitType: Int,
        frequencyType: Int,
        frequencyValue: String?,
        targetDays: Int?,
        timeOfDay: Int,
        reminderTime: String?
    ): Habit {
        // sortOrder is one more than the largest among all habits, archived ones included; e.g.
        // orders 0, 2 and 5 give 6, and no habits at all give 0.
        val habit = Habit().apply {
            this.title = title
            this.description = description
            this.habitType = habitType
            this.frequencyType = frequencyType
            this.frequencyValue = frequencyValue
            this.targetDays = targetDays
            this.timeOfDay = timeOfDay
            this.reminderTime = reminderTime
            // A new habit goes after the others.
            sortOrder = getAllHabits(true).maxOfOrNull { it.sortOrder }?.plus(1) ?: 0
        }
        // save assigns habit.id, which the CREATE entry below needs.
        habit.save()
        SyncManager.enqueue("habit", "CREATE", habit.id)
        return habit
    }

    /** Sub-items follow the given titles: kept ones stay (and keep their ids), others go or come. */
    fun updateHabit(
        habitId: Long,
        title: String,
        description: String?,
        habitType: Int,
        frequencyType: Int,
        frequencyValue: String?,
        timeOfDay: Int,
        subItems: List<String>,
        reminderTime: String?,
        targetDays: Int?
    ): Boolean {
        // Returns false without writing or queueing anything when no habit has this id.
        val habit = getHabit(habitId) ?: return false
        habit.title = title
        habit.description = description
        habit.habitType = habitType
        habit.frequencyType = frequencyType
        habit.frequencyValue = frequencyValue
        habit.timeOfDay = timeOfDay
        habit.reminderTime = reminderTime
        habit.targetDays = targetDays
        habit.updatedAt = System.currentTimeMillis()
        habit.save()
        SyncManager.enqueue("habit", "UPDATE", habitId)

        // Only a multiple-type habit keeps sub-items, with blank titles dropped; for any other
        // type titles is empty, so every existing sub-item is deleted below.
        val titles = if (habitType == Habit.TYPE_MULTIPLE) subItems.filter { it.isNotBlank() } else emptyList()
        // existing shrinks as titles are matched; whatever is left at the end has no title in the
        // new list.
        val existing = getSubItems(habitId).toMutableList()
        // Each title takes the first unmatched sub-item of that name, so duplicate titles match
        // separate rows, and a title with no row left gets a new one. The index becomes its
        // sortOrder: e.g. titles ["Read", "Run"] over rows Run(0) and Read(1) give Read 0 and Run
        // 1, both keeping their ids.
        titles.forEachIndexed { index, subTitle ->
            val item = existing.firstOrNull { it.title == subTitle }?.also { existing.remove(it) }
                ?: newSubItem(habitId, subTitle)
            item.sortOrder = index
            item.save()
            // A sub-item without a serverId is queued as CREATE, even when it already existed
            // locally.
            SyncManager.enqueue("todo", if (item.serverId == null) "CREATE" else "UPDATE", item.id)
        }
        // DELETE is queued before the row goes, so SyncManager can still read its server id.
        existing.forEach {
            SyncManager.enqueue("todo", "DELETE", it.id)
            LitePal.delete(Todo::class.java, it.id)
        }
        return true
    }

    fun addSubItem(habitId: Long, title: String): Todo {
        val item = newSubItem(habitId, title)
        // The new sub-item goes last: with three existing sub-items its sortOrder is 3.
        item.sortOrder = getSubItems(habitId).size
        item.save()
        SyncManager.enqueue("todo", "CREATE", item.id)
        return item
    }

    private fun newSubItem(habitId: Long, title: String) = Todo.createTodo().apply {
        this.title = title
        this.habitId = habitId
        todoType = TodoType.HABIT_TODO.value
    }

    fun getSubItems(habitId: Long): List<Todo> {
        return LitePal.where("habitId = ? AND todoType = ?", habitId.toString(), TodoType.HABIT_TODO.value.toString())
            .order("sortOrder, id").find(Todo::class.java)
    }

    fun deleteHabit(id: Long): Boolean {
        // Queued first so the habit's server id is read before deletion. The records, sub-items
        // and tag links are then removed locally without queue entries of their own.
        SyncManager.enqueue("habit", "DELETE", id)
        LitePal.deleteAll(HabitRecord::class.java, "habitId = ?", id.toString())
        LitePal.deleteAll(Todo::class.java, "habitId = ? AND todoType = ?", id.toString(), TodoType.HABIT_TODO.value.toString())
        LitePal.deleteAll(HabitTag::class.java, "habitId = ?", id.toString())
        // True only when the habit row itself was deleted; the dependent deletes run even when no
        // such habit exists.
        return LitePal.delete(Habit::class.java, id) > 0
    }

    /**
     * Writes through ContentValues, so only isArchived and updatedAt change. The UPDATE entry is
     * queued before the write, but push reads the row only when it runs.
     */
    fun setArchived(id: Long, archived: Boolean): Boolean {
        SyncManager.enqueue("habit", "UPDATE", id)
        return LitePal.update(Habit::class.java, ContentValues().apply {
            put("isArchived", archived)
            put("updatedAt", System.currentTimeMillis())
        }, id) > 0
    }

    /**
     * The given habits (e.g. only today's) take the places they held among themselves, in the new
     * order, so habits not in the list keep theirs.
     */
    fun updateSortOrder(habits: List<Habit>) {
        // Collects the stored sortOrder of each listed habit and sorts them, so zip hands the
        // smallest to the first habit in the new order. E.g. B(4) and A(1) reordered as A, B give
        // places [1, 4], so A gets 1 and B gets 4. A habit no longer stored gives no place, and
        // zip stops at the shorter list.
        val places = habits.mapNotNull { getHabit(it.id)?.sortOrder }.sorted()
        habits.zip(places).forEach { (habit, place) ->
            LitePal.update(Habit::class.java, ContentValues().apply { put("sortOrder", place) }, habit.id)
        }
        // SORT carries no row id; push sends the order of every uploaded habit at once.
        SyncManager.enqueue("habit", "SORT", 0)
    }

    fun getRecord(habitId: Long, date: String): HabitRecord? {
        // If several records match the habit and date, the first one returned is used.
        return LitePal.where("habitId = ? AND date = ?", habitId.toString(), date).find(HabitRecord::class.java).firstOrNull()
    }

    fun getRecordsByDate(date: String): List<HabitRecord> {
        return LitePal.where("date = ?", date).find(HabitRecord::class.java)
    }

    /** Newest day first. */
    fun getHabitHistory(habitId: Long): List<HabitRecord> {
        return LitePal.where("habitId = ?", habitId.toString()).order("date desc").find(HabitRecord::class.java)
    }

    /**
     * Returns the stored record, or a new unsaved one for that habit and date; the later save
     * creates the row.
     */
    private fun recordOf(habitId: Long, date: String) = getRecord(habitId, date) ?: HabitRecord().apply {
        this.habitId = habitId
        this.date = date
    }

    /** Check-in of a single habit: one of one done, or none. */
    fun setRecordCompleted(habitId: Long, date: String, completed: Boolean): Boolean {
        val record = recordOf(habitId, date)
        record.isCompleted = completed
        // A single habit always counts as one item, so the totals read 1 of 1 or 0 of 1.
        record.totalCount = 1
        record.completedCount = if (completed) 1 else 0
        record.updatedAt = System.currentTimeMillis()
        // The entry is queued whatever save returns; for a new record, save has already assigned
        // the id it uses.
        return record.save().also { SyncManager.enqueue("habit_record", "UPDATE", record.id) }
    }

    /**
     * Ticks or unticks one sub-item for the day. completedSubItemIds is stored as "[3, 7]"; the
     * counts follow it, and the day is completed when every sub-item is ticked.
     */
    fun toggleSubItem(habitId: Long, date: String, subItemId: Long, checked: Boolean): Boolean {
        val record = recordOf(habitId, date)
        val subItemIds = getSubItems(habitId).map { it.id }
        // Parses the stored list text: e.g. "[3, 7]" gives {3, 7}. Null or "[]" gives an empty
        // set, since blank pieces fail toLongOrNull.
        val ticked = record.completedSubItemIds.orEmpty().removePrefix("[").removeSuffix("]")
            .split(",").mapNotNull { it.trim().toLongOrNull() }.toMutableSet()
        if (checked) ticked.add(subItemId) else ticked.remove(subItemId)
        // Ticks are kept only for ids still among the sub-items, in sub-item order, so ids of
        // deleted sub-items drop out. E.g. sub-items [3, 5, 7] with ticked {7, 3, 9} store "[3,
        // 7]" and count 2 of 3.
        val completedIds = subItemIds.filter { it in ticked }
        record.completedSubItemIds = completedIds.toString()
        record.totalCount = subItemIds.size
        record.completedCount = completedIds.size
        // A habit with no sub-items is never marked completed here.
        record.isCompleted = subItemIds.isNotEmpty() && completedIds.size == subItemIds.size
        record.updatedAt = System.currentTimeMillis()
        return record.save().also { SyncManager.enqueue("habit_record", "UPDATE", record.id) }
    }
}
