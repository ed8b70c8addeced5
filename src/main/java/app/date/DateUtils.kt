/*
 * Formats epoch milliseconds as minute-precision date text in the default locale and time zone.
 */
package app.date

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 格式化时间
 */
fun formatTime(time: Long): String {
    val date = Date(time)
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return format.format(date)
}
