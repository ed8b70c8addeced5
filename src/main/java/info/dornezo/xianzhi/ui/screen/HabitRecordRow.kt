/*
 * Lays out one history record as a row, with the date and clock time stacked on the left and the
 * result on the right, pushed apart by SpaceBetween. How the result looks depends on the habit,
 * not the record. TYPE_MULTIPLE habits show a count fraction, and every other habit shows one of
 * two fixed status labels.
 */
package info.dornezo.xianzhi.ui.screen

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import java.util.Date

/** A history row: the record's date and time, and its result (x/y for multi habits). */
@Composable
fun HabitRecordRow(habit: Habit, record: HabitRecord) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // record.date is shown as stored, with no formatting applied here.
            Text(
                text = record.date,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Date reads createdAt as epoch milliseconds. HH gives a 24-hour clock in the device's
            // default time zone, so it shows 13:05:09, not 1:05:09 PM.
            Text(
                text = DateFormat.format("HH:mm:ss", Date(record.createdAt)).toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Counted habits show progress; check-in habits show a status label
        if (habit.habitType == Habit.TYPE_MULTIPLE) {
            // With completedCount 2 and totalCount 3 this shows "2/3". The colour follows
            // record.isCompleted, and no comparison of the two counts is made here.
            Text(
                text = "${record.completedCount}/${record.totalCount}",
                color = if (record.isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Non-multiple habits ignore both counts. The completed label uses the primary colour,
            // and an incomplete record is flagged in the error colour rather than muted.
            if (record.isCompleted) {
                Text(
                    text = "已打卡",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = "未完成",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
