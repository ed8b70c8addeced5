/*
 * Adds Kotlin helpers for Android spanned text: a reified span lookup that defaults to the whole
 * text, and conversion of any CharSequence to Spanned.
 */
package text.spans

import android.text.Spanned
import android.text.SpannedString

/**
 * 获取 Spanned 中指定范围内类型为 T 的 Span
 */
inline fun <reified T : Any> Spanned.getSpans(start: Int = 0, end: Int = length): Array<T> {
    return getSpans(start, end, T::class.java)
}

fun CharSequence.toSpanned(): Spanned {
    return SpannedString.valueOf(this)
}
