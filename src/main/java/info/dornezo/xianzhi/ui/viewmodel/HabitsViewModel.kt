/*
 * Holds the state for the habits screen: loadData rebuilds every public StateFlow from the
 * database on the IO dispatcher, splitting all habits into today's active ones, archived ones and
 * the rest, alongside today's records, sub-items and tags. Each action method writes through
 * HabitRepository or HabitTagRepository on IO, adjusts the habit's reminder through
 * ReminderScheduler where the reminder time matters, and then calls loadData so the flows show the
 * change. Two atomic flags keep loads from overlapping and fold calls made during a load into one
 * follow-up load.
 */
package info.dornezo.xianzhi.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.litepal.LitePal
import app.data.repository.HabitRepository
import app.data.repository.HabitTagRepository
import info.dornezo.xianzhi.XianZhiApp
import info.dornezo.xianzhi.worker.ReminderScheduler

class HabitsViewModel : ViewModel() {

    private val habitRepository = HabitRepository()
    private val habitTagRepository = HabitTagRepository()

    private val habitsFlow = MutableStateFlow<List<Habit>>(emptyList())
    /**
     * Non-archived habits whose isDueToday() is true, in the order getAllHabits returns them.
     */
    val habits: StateFlow<List<Habit>> = habitsFlow.asStateFlow()

    // 归档习惯 StateFlow
    private val archivedHabitsFlow = MutableStateFlow<List<Habit>>(emptyList())
    val archivedHabits: StateFlow<List<Habit>> = archivedHabitsFlow.asStateFlow()

    // Every habit that habits leaves out: archived ones and active ones not due today.
    private val otherHabitsFlow = MutableStateFlow<List<Habit>>(emptyList())
    val otherHabits: StateFlow<List<Habit>> = otherHabitsFlow.asStateFlow()

    // 今日习惯记录
    private val recordsFlow = MutableStateFlow<Map<Long, HabitRecord>>(emptyMap())
    /**
     * Keyed by habitId; if two records for the current date share a habit, associateBy keeps the
     * last one.
     */
    val records: StateFlow<Map<Long, HabitRecord>> = recordsFlow.asStateFlow()

    private val todosFlow = MutableStateFlow<Map<Long, List<Todo>>>(emptyMap())
    /**
     * Holds entries only for habits of TYPE_MULTIPLE, whether or not they are archived or due
     * today.
     */
    val todos: StateFlow<Map<Long, List<Todo>>> = todosFlow.asStateFlow()

    private val tagsFlow = MutableStateFlow<Map<Long, List<Tag>>>(emptyMap())
    /**
     * A habit gets an entry only when at least one of its tag links resolves to an existing Tag.
     */
    val tags: StateFlow<Map<Long, List<Tag>>> = tagsFlow.asStateFlow()

    private val loadingFlow = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingFlow.asStateFlow()
    /**
     * Set while a load runs; reloadRequested records that another load was asked for meanwhile.
     */
    private val loadInProgress = java.util.concurrent.atomic.AtomicBoolean(false)
    private val reloadRequested = java.util.concurrent.atomic.AtomicBoolean(false)

    init {
        // Fills the flows once when the ViewModel is created.
        loadData()
    }

    /**
     * 更新习惯排序
     */
    fun updateHabitsSortOrder(habits: List<Habit>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The repository receives the list in the order the caller gives it.
                habitRepository.updateSortOrder(habits)
            }
            loadData()
        }
    }

    /**
     * Create a new habit
     */
    fun createHabit(
        title: String,
        description: String?,
        habitType: Int,
        frequencyType: Int,
        frequencyValue: String? = null,
        targetDays: Int? = null,
        timeOfDay: Int = Habit.TIME_ALL_DAY,
        reminderTime: String? = null,
        subItems: List<String> = emptyList(),
        tagIds: List<Long> = emptyList()
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val habit = habitRepository.createHabit(
                    title, description,
                    habitType = habitType, frequencyType = frequencyType,
                    frequencyValue = frequencyValue, targetDays = targetDays,
                    timeOfDay = timeOfDay, reminderTime = reminderTime
                )

                // Sub-items are stored only for TYPE_MULTIPLE habits; blank titles are skipped and
                // other types ignore subItems.
                if (habitType == Habit.TYPE_MULTIPLE) {
                    for (subTitle in subItems) {
                        if (subTitle.isNotBlank()) habitRepository.addSubItem(habit.id, subTitle)
                    }
                }

                // Called even when tagIds is empty.
                habitTagRepository.setHabitTags(habit.id, tagIds)
                // A reminder is scheduled only when a time was given.
                reminderTime?.let { ReminderScheduler.schedule(XianZhiApp.instance, habit.id, it) }
            }
            loadData()
        }
    }

    /**
     * Delete a habit
     */
    fun deleteHabit(habitId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                habitRepository.deleteHabit(habitId)
                // Removes any pending reminder for the deleted habit.
                ReminderScheduler.cancel(XianZhiApp.instance, habitId)
            }
            loadData()
        }
    }

    /**
     * Get habit history
     */
    suspend fun getHabitHistory(habitId: Long): List<HabitRecord> {
        return withContext(Dispatchers.IO) {
            habitRepository.getHabitHistory(habitId)
        }
    }

    /**
     * Builds a new formatter on each call, since SimpleDateFormat is not thread-safe, and formats
     * the current instant in the device's time zone.
     */
    private fun currentDateString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Only one load runs at a time. A call made while another load runs returns at once and is
     * queued: one more load follows when the running one ends, so it reads the latest changes.
     */
    fun loadData() {
        // Only the caller that flips false to true starts a load; any other caller marks a reload
        // and leaves.
        if (!loadInProgress.compareAndSet(false, true)) {
            reloadRequested.set(true)
            return
        }

        viewModelScope.launch {
            // Set before the IO work, so observers see loading while the queries run.
            loadingFlow.value = true
            try {
                withContext(Dispatchers.IO) {
                    // 获取所有习惯（用于后续逻辑）
                    val allHabits = habitRepository.getAllHabits(true)
                    // 过滤出今天的习惯（排除已归档的）
                    val todaysHabits = allHabits.filter { !it.isArchived && it.isDueToday() }
                    // 分离归档习惯
                    val archived = allHabits.filter { it.isArchived }

                    // Assigning MutableStateFlow values from the IO thread is allowed because
                    // StateFlow value updates are thread-safe.
                    habitsFlow.value = todaysHabits
                    archivedHabitsFlow.value = archived
                    // Archived habits appear here as well as in archivedHabits.
                    otherHabitsFlow.value = allHabits.filter { it.isArchived || !it.isDueToday() }

                    // 使用Repository获取今日记录
                    val today = currentDateString()
                    // Only records for the current date are read, so the map resets once the date
                    // string changes.
                    val todayRecords = habitRepository.getRecordsByDate(today)
                    recordsFlow.value = todayRecords.associateBy { it.habitId }

                    // 使用Repository获取子项
                    val todosMap = mutableMapOf<Long, List<Todo>>()
                    // Issues one sub-item query per TYPE_MULTIPLE habit.
                    for (habit in allHabits.filter { it.habitType == Habit.TYPE_MULTIPLE }) {
                        todosMap[habit.id] = habitRepository.getSubItems(habit.id)
                    }
                    todosFlow.value = todosMap

                    // 通过 LitePal 获取标签
                    val habitTags = LitePal.findAll(HabitTag::class.java)
                    // Turns the link rows into habitId to tag-id lists, e.g. rows (1,5), (1,7),
                    // (2,5) give {1=[5,7], 2=[5]}.
                    val tagIdsByHabit = habitTags.groupBy { it.habitId }
                        .mapValues { it.value.map { ht -> ht.tagId } }
                    // Collects every tag id once, so the tags can be fetched in a single query;
                    // the example gives [5,7].
                    val tagIds = tagIdsByHabit.values.flatten().distinct()
                    // Skips the query when there are no links, which would otherwise produce an
                    // empty IN list.
                    val tags = if (tagIds.isNotEmpty()) {
                        // For three ids, ",?" repeated gives ",?,?,?" and dropping the first
                        // character gives "?,?,?".
                        val placeholders = ",?".repeat(tagIds.size).substring(1)
                        LitePal.where("id IN ($placeholders)", *tagIds.map { it.toString() }.toTypedArray())
                            .find(Tag::class.java)
                    } else {
                        emptyList()
                    }
                    val tagsMap = tags.associateBy { it.id }
                    val result = mutableMapOf<Long, List<Tag>>()
                    for ((habitId, habitTagIds) in tagIdsByHabit) {
                        // Links pointing to a tag id that the query did not return are dropped.
                        val habitTagList = habitTagIds.mapNotNull { tagsMap[it] }
                        if (habitTagList.isNotEmpty()) {
                            result[habitId] = habitTagList
                        }
                    }

                    tagsFlow.value = result
                }
            } finally {
                // Runs even when the load throws or is cancelled, so a failed load never leaves
                // loadInProgress set and blocks all later loads.
                loadingFlow.value = false
                loadInProgress.set(false)
                // getAndSet clears the request before starting, so calls made while loads were
                // running all collapse into this single extra load.
                if (reloadRequested.getAndSet(false)) loadData()
            }
        }
    }

    /**
     * 归档/取消归档习惯
     */
    fun toggleArchiveHabit(habitId: Long, isArchived: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                habitRepository.setArchived(habitId, isArchived)
                // An archived habit has no reminder; unarchiving starts its chain again.
                ReminderScheduler.cancel(XianZhiApp.instance, habitId)
                // Only unarchiving reschedules, reading the stored reminder time; nothing is
                // scheduled if the habit is missing or has no reminder.
                if (!isArchived) {
                    habitRepository.getHabit(habitId)?.reminderTime?.let {
                        ReminderScheduler.schedule(XianZhiApp.instance, habitId, it)
                    }
                }
            }
            loadData()
        }
    }

    /**
     * Toggle a sub-item of a habit
     */
    fun toggleHabitSubItem(habitId: Long, subItemId: Long, isChecked: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // 使用Repository
                val dateStr = currentDateString()
                // Works on the current date's record, so checking a sub-item affects only today.
                habitRepository.toggleSubItem(habitId, dateStr, subItemId, isChecked)
            }
            loadData()
        }
    }

    /**
     * Toggle a single habit record
     */
    fun toggleSingleHabitRecord(habitId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // 使用Repository
                val dateStr = currentDateString()
                // Reads the last loaded snapshot, not the database; with no record for today the
                // habit is marked completed, and a completed record is marked not completed.
                val currentRecord = recordsFlow.value[habitId]
                val shouldComplete = !(currentRecord?.isCompleted ?: false)

                habitRepository.setRecordCompleted(habitId, dateStr, shouldComplete)
            }
            loadData()
        }
    }

    fun updateHabit(
        habitId: Long,
        title: String,
        description: String?,
        habitType: Int,
        frequencyType: Int,
        frequencyValue: String?,
        targetDays: Int?,
        timeOfDay: Int,
        reminderTime: String?,
        subItems: List<String>,
        tagIds: List<Long>
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                habitRepository.updateHabit(
                    habitId, title, description, habitType, frequencyType,
                    frequencyValue, timeOfDay, subItems, reminderTime, targetDays
                )
                // Replaces the habit's tag links with tagIds.
                habitTagRepository.setHabitTags(habitId, tagIds)
                // The pending reminder is replaced by one at the new time, if any.
                ReminderScheduler.cancel(XianZhiApp.instance, habitId)
                // With a null reminderTime the habit is left without any reminder.
                reminderTime?.let { ReminderScheduler.schedule(XianZhiApp.instance, habitId, it) }
            }
            loadData()
        }
    }
}
