package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.UserDayRoute
import info.dornezo.xianzhi.ui.viewmodel.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 统计：完成率或今日完成，以及最近七天每天完成的数量（点开某天看详情）。 */
@Composable
fun StatisticsScreen(mode: StatisticsType) {
    // The signed-in user is used only to supply the owner id for the day route.
    val user by viewModel<AuthViewModel>().user.collectAsState()
    val repository = remember { TodoRepository() }
    val total = remember { repository.countTodos() }
    val completed = remember { repository.countCompletedTodos() }
    val days = remember {
        // The pattern matches the one completedTodosOn parses. Locale.US keeps the digits and
        // separators fixed whatever the device locale is.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val day = Calendar.getInstance()
        List(7) { index ->
            if (index > 0) day.add(Calendar.DAY_OF_YEAR, -1)
            // The formatted date string serves as the row's key, as the navigation argument and as
            // the query argument.
            format.format(day.time).let { it to completedTodosOn(it) }
        }
    }
    Scaffold(topBar = { BackTopBar(if (mode == StatisticsType.COMPLETION_RATE) "完成率" else "今日完成") }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            if (mode == StatisticsType.COMPLETION_RATE) {
                item {
                    ListItem(headlineContent = { Text("全部待办") }, trailingContent = { Text("$total") })
                    ListItem(headlineContent = { Text("已完成") }, trailingContent = { Text("$completed") })
                    ListItem(
                        headlineContent = { Text("完成率") },
                        trailingContent = { Text("${if (total == 0) 0 else completed * 100 / total}%") },
                    )
                }
            } else {
                // days.first() is always today, because index 0 never moves the calendar. Reusing
                // it avoids running a second query.
                val today = days.first().second
                item { SectionTitle("今日完成（${today.size}）") }
                items(today, key = { it.id }) { ListItem(headlineContent = { Text(it.title) }) }
            }
            item { SectionTitle("最近七天") }
            // The key is the date string; the seven dates are distinct because each one is a day
            // earlier than the last.
            items(days, key = { it.first }) { (date, todos) ->
                ListItem(
                    headlineContent = { Text(date) },
                    trailingContent = { Text("完成 ${todos.size} 项") },
                    modifier = Modifier.clickable { AppNavigator.navigate(UserDayRoute(date, user?.id ?: 0L)) },
                )
            }
        }
    }
}
