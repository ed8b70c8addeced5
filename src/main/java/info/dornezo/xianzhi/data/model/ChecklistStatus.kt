/*
 * Names the three states a checklist can have: completed, overdue or in progress.
 */
package info.dornezo.xianzhi.data.model

enum class ChecklistStatus {
    COMPLETED,
    OVERDUE,
    IN_PROGRESS
}
