/*
 * Replaces a habit's tag links in the LitePal database and queues a habit UPDATE, so the next push
 * re-sends the habit with its current tag ids.
 */
package app.data.repository

import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.data.sync.SyncManager
import org.litepal.LitePal

class HabitTagRepository {

    /** Replaces the habit's tag links with the given tag ids. */
    fun setHabitTags(habitId: Long, tagIds: List<Long>) {
        SyncManager.enqueue("habit", "UPDATE", habitId)
        LitePal.deleteAll(HabitTag::class.java, "habitId = ?", habitId.toString())
        // distinct drops repeated tag ids, so each tag is linked at most once.
        tagIds.distinct().forEach { tagId ->
            HabitTag().apply {
                this.habitId = habitId
                this.tagId = tagId
            }.save()
        }
    }
}
