package info.dornezo.xianzhi.data.sync

import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.SyncQueue
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoTag

import org.litepal.LitePal

// Wipes all local data and resets the sync timestamp so the next sync pulls everything.
internal fun SyncManager.syncWithStrategy2() {
    LitePal.deleteAll(Todo::class.java)
    LitePal.deleteAll(Checklist::class.java)
    LitePal.deleteAll(Habit::class.java)
    LitePal.deleteAll(HabitRecord::class.java)
    LitePal.deleteAll(Tag::class.java)
    LitePal.deleteAll(InboxItem::class.java)
    // Clearing SyncQueue also drops pending local edits, so they are never pushed.
    LitePal.deleteAll(SyncQueue::class.java)
    LitePal.deleteAll(ChecklistTag::class.java)
    LitePal.deleteAll(TodoTag::class.java)
    LitePal.deleteAll(HabitTag::class.java)
    // apply() writes the zero asynchronously, but later reads of these prefs see it at once.
    prefs().edit().putLong("lastSyncTime", 0L).apply()
}
