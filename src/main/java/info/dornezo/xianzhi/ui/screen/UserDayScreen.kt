package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.data.repository.HabitRepository
import info.dornezo.xianzhi.data.model.Todo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.litepal.LitePal

/** The todos whose completion time falls on [date] ("yyyy-MM-dd", local time), earliest first. */
fun completedTodosOn(date: String): List<Todo> {
    // The date is parsed in the default time zone, so start is local midnight. An unparsable
    // string makes parse throw, so callers must pass the yyyy-MM-dd form.
    val day = Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!! }
    val start = day.timeInMillis
    // Adding a calendar day rather than a fixed 24 hours puts the end at the next local midnight
    // even on days with a daylight-saving change.
    day.add(Calendar.DAY_OF_YEAR, 1)
    return LitePal.where(
        "isCompleted = ? AND completionTime >= ? AND completionTime < ?", "1", start.toString(), day.timeInMillis.toString(),
    ).order("completionTime").find(Todo::class.java)
}

/** 某一天：当天完成的待办和当天的习惯打卡。 */
@Composable
fun UserDayScreen(date: String, ownerUserId: Long) {
    val todos = remember(date) { completedTodosOn(date) }
    val records = remember(date) {
        val habits = HabitRepository()
        // A record whose habit lookup returns null gets an empty title rather than being dropped.
        habits.getRecordsByDate(date).map { it to habits.getHabit(it.habitId)?.title.orEmpty() }
    }
    Scaffold(topBar = { BackTopBar(date) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { SectionTitle("完成的待办（${todos.size}）") }
            items(todos, key = { "todo ${it.id}" }) { ListItem(headlineContent = { Text(it.title) }) }
            item { SectionTitle("习惯打卡（${records.size}）") }
            items(records, key = { "record ${it.first.id}" }) { (record, title) ->
                ListItem(
                    headlineContent = { Text(title) },
                    trailingContent = {
                        Text(if (record.isCompleted) "已完成" else "${record.completedCount}/${record.totalCount}")
                    },
                )
            }
        }
    }
}
