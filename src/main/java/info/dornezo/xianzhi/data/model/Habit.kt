/*
 * Persists a habit's definition as a LitePal row. The schedule is encoded by the frequencyType
 * constant together with the frequencyValue string, and isDueToday reads both to decide whether
 * the date in a given Calendar is due.
 */
package info.dornezo.xianzhi.data.model

import java.util.Calendar
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

class Habit : LitePalSupport() {

    var id: Long = 0L
    var serverId: Long? = null

    @Column(nullable = false)
    var title: String = ""

    var description: String? = null

    var icon: String? = null

    @Column(defaultValue = "0")
    var habitType: Int = TYPE_SINGLE

    @Column(defaultValue = "0")
    var frequencyType: Int = FREQ_DAILY

    var frequencyValue: String? = null

    var targetDays: Int? = null

    var reminderTime: String? = null

    @Column(defaultValue = "0")
    var timeOfDay: Int = TIME_ALL_DAY

    @Column(defaultValue = "0")
    var sortOrder: Int = 0

    @Column(defaultValue = "0")
    var isArchived: Boolean = false

    @Column(defaultValue = "0")
    var isSynced: Boolean = false

    /**
     * Set when the object is built, and the custom schedule counts its interval from this instant.
     */
    var createdAt: Long = System.currentTimeMillis()
    var updatedAt: Long = System.currentTimeMillis()

    // Weekly: frequencyValue lists Calendar.DAY_OF_WEEK values separated by commas.
    // Custom: frequencyValue is an interval in days counted from createdAt.
    fun isDueToday(calendar: Calendar = Calendar.getInstance()): Boolean {
        return when (frequencyType) {
            FREQ_WEEKLY -> {
                // A null or blank value means the habit is due every day; entries that are not
                // integers are dropped, so "2, x" keeps only 2.
                val days = frequencyValue?.takeIf { it.isNotBlank() }?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: return true
                days.contains(calendar.get(Calendar.DAY_OF_WEEK))
            }
            FREQ_CUSTOM -> {
                // An unparseable value, or an interval of 1 or less, means the habit is due every
                // day.
                val interval = frequencyValue?.toIntOrNull() ?: return true
                if (interval <= 1) true
                else {
                    val start = Calendar.getInstance().apply { timeInMillis = createdAt }
                    val diff = calendar.timeInMillis - start.timeInMillis
                    // Counts whole 24-hour spans since createdAt, truncated: with interval 3, a
                    // time 6.5 days later gives 6 % 3 = 0, so it is due; any time before createdAt
                    // is never due.
                    if (diff < 0) false else (diff / (1000L * 60 * 60 * 24)) % interval == 0L
                }
            }
            else -> true
        }
    }

    companion object {
        const val TYPE_SINGLE = 0
        const val TYPE_MULTIPLE = 1

        const val FREQ_DAILY = 0
        const val FREQ_WEEKLY = 1
        const val FREQ_CUSTOM = 2

        const val TIME_ALL_DAY = 0
        const val TIME_MORNING = 1
        const val TIME_AFTERNOON = 2
        const val TIME_EVENING = 3
    }
}
