package app.util

/** True when a write reported at least one affected row. */
fun Int.hasRows(): Boolean = this > 0
