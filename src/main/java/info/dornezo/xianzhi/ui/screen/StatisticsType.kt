package info.dornezo.xianzhi.ui.screen

/**
 * Declaration order sets the ordinals, so reordering changes ordinal and compareTo results.
 */
enum class StatisticsType {
    COMPLETION_RATE,
    TODAY_COMPLETED
}
