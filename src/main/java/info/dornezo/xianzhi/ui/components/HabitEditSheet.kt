package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo

/**
 * Accepts 24-hour HH:mm only, with two digits each for hours 00 to 23 and minutes 00 to 59.
 * matches() requires the whole string to fit, so 7:30 and 24:00 fail.
 */
private val reminderPattern = Regex("([01]\\d|2[0-3]):[0-5]\\d")

// Calendar.DAY_OF_WEEK order: 1 = Sunday … 7 = Saturday.
private val weekDayNames = listOf("日", "一", "二", "三", "四", "五", "六")

/**
 * Creates a habit, or edits the given one: title, description, single or multi (sub-items),
 * frequency (daily; weekly days; every n days), target days, time of day, reminder "HH:mm" and
 * tags, with a new tag made through onCreateTag(name, color). onSave gets the ten values in
 * HabitsViewModel's order.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HabitEditSheet(
    allTags: List<Tag>,
    onDismiss: () -> Unit,
    onCreateTag: (String, String) -> Unit,
    onSave: (
        title: String, description: String?, habitType: Int, frequencyType: Int, frequencyValue: String?,
        targetDays: Int?, timeOfDay: Int, reminderTime: String?, subItems: List<String>, tagIds: List<Long>
    ) -> Unit,
    habit: Habit? = null,
    todos: List<Todo> = emptyList(),
    habitTagIds: List<Long> = emptyList(),
) {
    // orEmpty turns a missing habit or a null field into an empty field; on save, empty fields go
    // back to null.
    var title by remember { mutableStateOf(habit?.title.orEmpty()) }
    var description by remember { mutableStateOf(habit?.description.orEmpty()) }
    var habitType by remember { mutableIntStateOf(habit?.habitType ?: Habit.TYPE_SINGLE) }
    val subItems = remember { todos.map { it.title }.toMutableStateList() }
    var newSubItem by remember { mutableStateOf("") }
    var frequencyType by remember { mutableIntStateOf(habit?.frequencyType ?: Habit.FREQ_DAILY) }
    val weekDays = remember {
        // Read only when the habit was weekly. For example, "1,3,5" becomes [1, 3, 5], which is
        // Sunday, Tuesday and Thursday. Parts that are not numbers, including the single empty
        // part of an empty value, are dropped.
        val value = habit?.frequencyValue.takeIf { habit?.frequencyType == Habit.FREQ_WEEKLY }
        value.orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }.toMutableStateList()
    }
    // Holds the stored string only for a custom habit. Switching the frequency keeps both weekDays
    // and interval, and only the chosen one is saved.
    var interval by remember { mutableStateOf(habit?.frequencyValue.takeIf { habit?.frequencyType == Habit.FREQ_CUSTOM }.orEmpty()) }
    // Kept as text so the field can be empty. On save, toIntOrNull gives null for an empty value
    // and for a digit string too large for Int.
    var targetDays by remember { mutableStateOf(habit?.targetDays?.toString().orEmpty()) }
    var timeOfDay by remember { mutableIntStateOf(habit?.timeOfDay ?: Habit.TIME_ALL_DAY) }
    var reminderTime by remember { mutableStateOf(habit?.reminderTime.orEmpty()) }
    val tagIds = remember { habitTagIds.toMutableStateList() }
    var newTag by remember { mutableStateOf("") }
    // Recomputed on every recomposition. A blank reminder is allowed and is saved as null.
    val reminderValid = reminderTime.isBlank() || reminderPattern.matches(reminderTime)

    // skipPartiallyExpanded opens the sheet fully, and the long form scrolls inside the column
    // below.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(if (habit == null) "新建习惯" else "编辑习惯", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(title, { title = it }, label = { Text("名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("描述") }, modifier = Modifier.fillMaxWidth())

            // Choice reports the chip position, which is stored as the type value, so the option
            // order must match the Habit type constants.
            Choice("类型", listOf("单次打卡", "多个子项"), habitType) { habitType = it }
            // Switching back to single hides the list but keeps its entries; they are sent only
            // when the habit is saved as multi.
            if (habitType == Habit.TYPE_MULTIPLE) {
                subItems.forEachIndexed { index, item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item, modifier = Modifier.weight(1f))
                        // The removal runs in the click handler after composition, so the list
                        // never changes while forEachIndexed is iterating it.
                        IconButton(onClick = { subItems.removeAt(index) }) {
                            Icon(Icons.Default.Close, contentDescription = "移除子项")
                        }
                    }
                }
                AddRow(newSubItem, { newSubItem = it }, "新子项", "添加子项") {
                    // AddRow calls this only for non-blank text, so the trimmed title is never
                    // empty. Duplicate titles are accepted.
                    subItems.add(newSubItem.trim())
                    newSubItem = ""
                }
            }

            // The options are listed as daily, weekly and custom so that the chip position can
            // stand as frequencyType.
            Choice("频率", listOf("每天", "每周", "自定义"), frequencyType) { frequencyType = it }
            // Daily needs no extra input, so it has no branch here.
            when (frequencyType) {
                Habit.FREQ_WEEKLY -> FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    weekDayNames.forEachIndexed { index, name ->
                        val day = index + 1
                        // Tapping toggles the day. remove returns false when the day was absent,
                        // and then it is added. Index 0 maps to day 1, 日.
                        FilterChip(
                            selected = day in weekDays,
                            onClick = { if (!weekDays.remove(day)) weekDays.add(day) },
                            label = { Text("周$name") }
                        )
                    }
                }
                // Non-digit characters are dropped as they are typed, so pasting "3 days" leaves
                // "3".
                Habit.FREQ_CUSTOM -> OutlinedTextField(
                    interval, { interval = it.filter(Char::isDigit) },
                    label = { Text("每隔几天") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
            }
            // The same digit filter applies here, so only whole numbers can be entered.
            OutlinedTextField(
                targetDays, { targetDays = it.filter(Char::isDigit) },
                label = { Text("目标天数") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            // Uses the same order as the names the card shows for timeOfDay.
            Choice("时段", listOf("全天", "晨间", "午间", "晚间"), timeOfDay) { timeOfDay = it }
            // Trimmed on every change, so spaces cannot be typed. An invalid value marks the field
            // as an error and disables save.
            OutlinedTextField(
                reminderTime, { reminderTime = it.trim() },
                label = { Text("提醒时间 (HH:mm)") }, isError = !reminderValid, singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Text("标签")
            // Each chip toggles its tag id in tagIds, with the same remove-or-add step as the
            // weekday chips.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                allTags.forEach { tag ->
                    TagChip(tag = tag, selected = tag.id in tagIds, onClick = { if (!tagIds.remove(tag.id)) tagIds.add(tag.id) })
                }
            }
            AddRow(newTag, { newTag = it }, "新标签", "添加标签") {
                // The new tag gets a fixed colour and is not selected. It appears as a chip only
                // once the caller adds it to allTags.
                onCreateTag(newTag.trim(), "#FF6200EE")
                newTag = ""
            }

            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("取消") }
                // Save needs a non-blank title and a reminder that is blank or valid; every other
                // field may be empty.
                Button(
                    enabled = title.isNotBlank() && reminderValid,
                    onClick = {
                        val frequencyValue = when (frequencyType) {
                            // Sorting keeps the stored value stable, so toggling 5 and then 1
                            // gives "1,5". With no days chosen the value is null.
                            Habit.FREQ_WEEKLY -> weekDays.sorted().joinToString(",").ifEmpty { null }
                            // The interval stays a digit string, and an empty one becomes null.
                            Habit.FREQ_CUSTOM -> interval.ifEmpty { null }
                            else -> null
                        }
                        onSave(
                            title.trim(), description.trim().ifEmpty { null }, habitType, frequencyType, frequencyValue,
                            targetDays.toIntOrNull(), timeOfDay, reminderTime.ifEmpty { null },
                            if (habitType == Habit.TYPE_MULTIPLE) subItems.toList() else emptyList(), tagIds.toList()
                        )
                    }
                ) { Text("保存") }
            }
        }
    }
}

/** A label and one chip per option; the chip of the selected index is filled. */
@Composable
private fun Choice(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // onSelect receives the option's position, which callers store directly as the field's
        // value.
        options.forEachIndexed { index, option ->
            FilterChip(selected = selected == index, onClick = { onSelect(index) }, label = { Text(option) })
        }
    }
}

/** A text field with an add button, which acts only on a non-blank text. */
@Composable
private fun AddRow(value: String, onValueChange: (String) -> Unit, label: String, addText: String, onAdd: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field all the width beside the button.
        OutlinedTextField(value, onValueChange, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
        // Because blank text is rejected here, callers only need to trim before using the value.
        IconButton(onClick = { if (value.isNotBlank()) onAdd() }) {
            Icon(Icons.Default.Add, contentDescription = addText)
        }
    }
}
