/*
 * Renders a statistics heading and a row of two clickable cards as the content of a lazy list
 * item. The first card shows a completion percentage derived from the total and completed counts,
 * and the second shows today's completed count. All three counts arrive as Compose State objects
 * and are read through readTotalCount, readCompletedCount and readTodayCompletedCount during
 * composition. Tapping either card calls AppNavigator.navigate with a StatisticsRoute carrying the
 * matching StatisticsType.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.StatisticsRoute

class StatsRowItem(private val totalCount: State<Int>, private val completedCount: State<Int>, private val todayCompletedCount: State<Int>) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        Text("统计信息", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
        // Both cards use weight(1f), so they split the row width equally whatever their text
        // length.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The 4dp end padding here and the 4dp start padding on the second card together leave
            // an 8dp gap between the cards.
            Card(onClick = { AppNavigator.navigate(StatisticsRoute(StatisticsType.COMPLETION_RATE)) }, modifier = Modifier.weight(1f).padding(end = 4.dp, bottom = 8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                // completionRate multiplies by 100 before dividing, so integer division truncates
                // only the final percentage: 3 completed of 8 gives 300 / 8 = 37, shown as 37%,
                // while dividing first would give 0.
                Column(modifier = Modifier.padding(16.dp)) {
                    // Percentage of completed items; 0 when there are none
                    val completionRate = (if (readTotalCount(totalCount) > 0) readCompletedCount(completedCount) * 100 / readTotalCount(totalCount) else 0).toString() + "%"
                    Text("完成率", style = MaterialTheme.typography.labelMedium)
                    Text(
                        text = completionRate, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Same layout as the first card, but it uses the secondary colour pair and opens the
            // TODAY_COMPLETED statistics.
            Card(onClick = { AppNavigator.navigate(StatisticsRoute(StatisticsType.TODAY_COMPLETED)) }, modifier = Modifier.weight(1f).padding(start = 4.dp, bottom = 8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("今日完成", style = MaterialTheme.typography.labelMedium)
                    // The count is shown as a bare number with no percent sign or unit.
                    Text(
                        text = readTodayCompletedCount(todayCompletedCount).toString(), style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.secondary)
                }
            }
        }
    }
}
