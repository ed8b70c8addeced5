package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import unnamed.ReorderableItemContainer

class HabitRecordListItem(
    private val records: List<HabitRecord>,
    private val habit: Habit,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val record = records[index]
        ReorderableItemContainer(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
        ) {
            // apply provides the HabitRecordRow receiver that the member extension renderRecord
            // needs. ColumnScope comes from the enclosing content lambda.
            HabitRecordRow(habit, record).apply {
                renderRecord()
            }
        }
    }
}
