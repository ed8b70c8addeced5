/*
 * Wraps one history record in a full-width RoundedCard with 6dp vertical spacing, then passes the
 * habit and record, in swapped order, to HabitRecordRow for the layout.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.ui.components.RoundedCard

/** One day of a habit's history on a rounded card. */
@Composable
fun HabitRecordListItem(record: HabitRecord, habit: Habit) {
    RoundedCard(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        HabitRecordRow(habit, record)
    }
}
