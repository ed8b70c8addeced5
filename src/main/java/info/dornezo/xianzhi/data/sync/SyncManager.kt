/*
 * Keeps the local LitePal data and the server in step. Repositories call enqueue after each write,
 * and queue merges entries so a row has at most one waiting upload. A sync loads the pending keys,
 * then pushes waiting SyncQueue rows in id order, mapping local ids to server ids. It then pulls
 * changes since lastSyncTime page by page, skipping rows that still have an unsynced local change.
 * isSyncing lets only one sync run at a time, and release refreshes the failed count exposed by
 * conflictCountState.
 */
package info.dornezo.xianzhi.data.sync

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.data.repository.ChecklistRepository
import info.dornezo.xianzhi.XianZhiApp
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.Habit
import info.dornezo.xianzhi.data.model.HabitRecord
import info.dornezo.xianzhi.data.model.HabitTag
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.ResultData
import info.dornezo.xianzhi.data.model.SyncQueue
import info.dornezo.xianzhi.data.model.Tag
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.data.model.TodoTag
import info.dornezo.xianzhi.data.network.BatchSortRequest
import info.dornezo.xianzhi.data.network.ChecklistRequest
import info.dornezo.xianzhi.data.network.ChecklistResponse
import info.dornezo.xianzhi.data.network.HabitRecordRequest
import info.dornezo.xianzhi.data.network.HabitRecordResponse
import info.dornezo.xianzhi.data.network.HabitRequest
import info.dornezo.xianzhi.data.network.HabitResponse
import info.dornezo.xianzhi.data.network.TagRequest
import info.dornezo.xianzhi.data.network.TagResponse
import info.dornezo.xianzhi.data.network.TodoApi
import info.dornezo.xianzhi.data.network.TodoRequest
import info.dornezo.xianzhi.data.network.TodoResponse
import info.dornezo.xianzhi.data.network.TodoToggleRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.litepal.LitePal
import org.litepal.crud.LitePalSupport
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * 同步管理：本地写入排入 SyncQueue，push 按顺序上传，pull 从 /todo/sync 拉取增量。
 * Resource types: "todo", "checklist", "tag", "habit", "habit_record"; actions CREATE, UPDATE, DELETE,
 * TOGGLE, SORT. Rows and requests carry local ids; every id on the wire is a server id.
 */
object SyncManager {

    /**
     * MERGE resets the sync time and keeps local data; LOCAL_WINS also queues every local row;
     * SERVER_WINS wipes local data first.
     */
    enum class ConflictStrategy { MERGE, LOCAL_WINS, SERVER_WINS }

    /** SyncQueue.status: waiting for upload, or refused by the server (the failed list of SyncDetailScreen). */
    const val STATUS_PENDING = 0
    const val STATUS_FAILED = 3
    /**
     * The page size requested per pull; the server's hasMore flag decides whether another page
     * follows.
     */
    private const val PAGE_SIZE = 200

    /**
     * Serves sync and syncWithStrategy as a lock: compareAndSet from false claims it, and finally
     * resets it.
     */
    private val isSyncing = MutableStateFlow(false)

    fun syncingFlow(): StateFlow<Boolean> = isSyncing.asStateFlow()

    /**
     * The number of FAILED queue rows, refreshed after each sync and by resetLocal.
     */
    private val conflictCount = MutableStateFlow(0)
    val conflictCountState: StateFlow<Int> = conflictCount.asStateFlow()

    /** "resourceType:localRefId" of rows with an unsynced local change; pull leaves those rows alone. */
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Holds lastSyncTime and syncClockOffset; pull writes both, and the strategies zero
     * lastSyncTime.
     */
    fun prefs(): SharedPreferences = XianZhiApp.instance.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)

    /**
     * Queues a local write for upload and asks for a sync. Called after the write; a DELETE is called
     * before the row goes, so its server id can still be read.
     */
    fun enqueue(resourceType: String, action: String, localId: Long) {
        // Queues synchronously, then asks SyncPoller for a sync; the upload happens later, not in
        // this call.
        queue(resourceType, action, localId)
        SyncPoller.triggerSync()
    }

    private fun queue(resourceType: String, action: String, localId: Long) {
        // same matches both the waiting and the failed entries of this row.
        val same = arrayOf("resourceType = ? AND localRefId = ? AND status IN ($STATUS_PENDING, $STATUS_FAILED)", resourceType, localId.toString())
        // The server id is stored on the entry itself, since the row may be gone by the time push
        // runs.
        val serverId = serverIdOf(model(resourceType, localId))
        if (action == "DELETE") {
            // Earlier changes of the row are moot; a row the server never had needs no message at all.
            LitePal.deleteAll(SyncQueue::class.java, *same)
            if (serverId == null) return
        } else if (LitePal.where("resourceType = ? AND localRefId = ? AND status = $STATUS_PENDING", resourceType, localId.toString())
                .count(SyncQueue::class.java) > 0) {
            return // push reads the row as it is then, so one waiting entry carries every later change
        }
        SyncQueue().apply {
            this.resourceType = resourceType
            this.action = action
            localRefId = localId
            this.serverId = serverId
        }.save()
    }

    fun clearPending() = pending.clear()

    /**
     * Adds keys for waiting and failed entries, so pull leaves rows with either kind alone; only
     * clearPending removes keys.
     */
    fun loadPending() {
        pending += LitePal.where("status IN ($STATUS_PENDING, $STATUS_FAILED)").find(SyncQueue::class.java).map { "${it.resourceType}:${it.localRefId}" }
    }

    fun refreshConflictCounts() {
        conflictCount.value = LitePal.where("status = ?", STATUS_FAILED.toString()).count(SyncQueue::class.java)
    }

    /**
     * Returns at once, without syncing, when another sync is already running.
     */
    suspend fun sync(token: String) = syncNow(token)

    private suspend fun syncNow(token: String) {
        // One atomic step, so of two callers starting together only one runs.
        if (!isSyncing.compareAndSet(false, true)) return

        try {
            // prepare loads the pending keys before push, and release clears them in finally.
            prepare()
            
            // Push runs before pull, so local changes are sent before remote ones are fetched.
            pushChanges(token)
            pullChanges(token)
        } catch (e: Exception) {
            // Any failure ends this sync, including an IOException from push or a page without
            // data. Pages already applied keep the lastSyncTime they stored, and the flag is still
            // reset in finally.
            Log.e("SyncManager", "Sync failed: ${e.message}")
        } finally {
            isSyncing.value = false
            release()
        }
    }

    suspend fun syncWithStrategy(token: String, strategy: ConflictStrategy) {
        // Waits for a running sync, then holds the running flag from the reset through the sync after it,
        // so no other sync (the poller's, a write's) runs in between.
        while (!isSyncing.compareAndSet(false, true)) isSyncing.first { !it }
        try {
            // Every strategy ends in the same push and pull; with lastSyncTime at zero, the pull
            // fetches every server row from the start.
            when (strategy) {
                // SERVER_WINS leaves no local rows and no queue, so push has nothing to send and
                // pull rebuilds everything from the server.
                ConflictStrategy.SERVER_WINS -> wipeLocalData()
                ConflictStrategy.MERGE -> resetSyncTime()
                ConflictStrategy.LOCAL_WINS -> {
                    resetSyncTime()
                    // LOCAL_WINS gives every local row an entry for push to upload. The pull then
                    // reads back what was uploaded, while rows whose upload failed stay pending
                    // and are skipped.
                    queueAllLocal()
                }
            }
            prepare()
            pushChanges(token)
            pullChanges(token)
        } catch (e: Exception) {
            Log.e("SyncManager", "Sync failed: ${e.message}")
        } finally {
            isSyncing.value = false
            release()
        }
    }

    /** Drops the failed rows. */
    fun resetLocal() {
        // The failed entries are deleted outright, so those changes are uploaded only if their
        // rows change again.
        LitePal.deleteAll(SyncQueue::class.java, "status = ?", STATUS_FAILED.toString())
        refreshConflictCounts()
    }

    /** Retries the failed rows, then syncs. */
    suspend fun pullFromCloud(token: String) {
        // Turns failed entries back to waiting, so the next push tries them again; retryCount
        // keeps its count.
        LitePal.where("status = ?", STATUS_FAILED.toString()).find(SyncQueue::class.java).forEach {
            it.status = STATUS_PENDING
            it.save()
        }
        // If another sync is running, this call returns at once and the reset entries wait for a
        // later sync.
        sync(token)
    }

    /**
     * Pending keys are loaded at the start of each sync and cleared by release at its end.
     */
    private fun prepare() = loadPending()

    private fun release() {
        refreshConflictCounts()
        clearPending()
    }

    // ---- push ----

    /** A row whose parent is not on the server yet waits for a later push. */
    private class ParentNotUploaded : Exception()

    private suspend fun pushChanges(token: String) {
        /**
         * The rows are read once, in id order, so changes go out in the order they were queued;
         * entries added during the loop wait for the next push.
         */
        for (row in LitePal.where("status = ?", STATUS_PENDING.toString()).order("id").find(SyncQueue::class.java)) {
            val result = try {
                push(token, row)
            } catch (e: ParentNotUploaded) {
                // The entry stays PENDING and is tried on the next push, while later entries still
                // go now; by then the parent may have been uploaded by this loop or a later one.
                continue
            } catch (e: IOException) {
                throw e // unreachable server: the queue stays as it is
            } catch (e: Exception) {
                // Any other exception is recorded like a server refusal, with status 500 and the
                // exception's message.
                ResultData<Unit>(500, message = e.message ?: "同步失败")
            }
            // Success deletes the entry. A refusal marks it FAILED with the message and one more
            // retry, and pull then leaves its row alone.
            if (result.isSuccess) {
                LitePal.delete(SyncQueue::class.java, row.id)
            } else {
                row.status = STATUS_FAILED
                row.errorMsg = result.message
                row.retryCount += 1
                row.save()
            }
        }
    }

    /**
     * The result for entries with nothing to send: a missing row, a DELETE without a server id, or
     * an unknown type.
     */
    private val done = ResultData<Unit>(200)

    /**
     * Each request is built from the row as stored now, not as it was at enqueue time. A row
     * without a serverId is created, and the returned id is written back through setServerId.
     */
    private suspend fun push(token: String, row: SyncQueue): ResultData<*> {
        val sid = row.serverId
        return when (row.resourceType) {
            "todo" -> when (row.action) {
                "DELETE" -> sid?.let { TodoApi.deleteTodo(token, it) } ?: done
                "SORT" -> TodoApi.sortTodos(token, sortRequest(Todo::class.java, "sortOrder"))
                else -> {
                    // A row deleted since it was queued sends nothing.
                    val todo = LitePal.find(Todo::class.java, row.localRefId) ?: return done
                    val req = todoRequest(todo)
                    val id = todo.serverId
                    when {
                        id == null -> TodoApi.createTodo(token, req).also { r -> r.data?.let { setServerId(todo, it.id) } }
                        // TOGGLE sends only the completion flag and updatedAt; every other action
                        // sends the full request.
                        row.action == "TOGGLE" -> TodoApi.toggleTodo(token, id, TodoToggleRequest(todo.isCompleted, todo.updatedAt))
                        else -> TodoApi.updateTodo(token, id, req)
                    }
                }
            }
            "checklist" -> when (row.action) {
                "DELETE" -> sid?.let { TodoApi.deleteChecklist(token, it) } ?: done
                "SORT" -> TodoApi.sortChecklists(token, sortRequest(Checklist::class.java, "sortWeight"))
                else -> {
                    val c = LitePal.find(Checklist::class.java, row.localRefId) ?: return done
                    // The tag ids are the server ids of the checklist's linked tags; a linked tag
                    // not yet uploaded throws ParentNotUploaded, and the entry waits.
                    val req = ChecklistRequest(c.name, c.description, c.createdAt, c.updatedAt, null, c.isCompleted,
                        c.isTemplate, c.dueDate, c.sortWeight, tagIds(ChecklistTag::class.java, "checklistId", c.id) { it.tagId })
                    val id = c.serverId
                    if (id == null) TodoApi.createChecklist(token, req).also { r -> r.data?.let { setServerId(c, it.id) } }
                    else TodoApi.updateChecklist(token, id, req)
                }
            }
            "tag" -> when (row.action) {
                "DELETE" -> sid?.let { TodoApi.deleteTag(token, it) } ?: done
                else -> {
                    val t = LitePal.find(Tag::class.java, row.localRefId) ?: return done
                    // Tags have no parent, so a tag entry never waits on another row.
                    val req = TagRequest(t.name, t.color, t.createdAt, t.updatedAt)
                    val id = t.serverId
                    if (id == null) TodoApi.createTag(token, req).also { r -> r.data?.let { setServerId(t, it.id) } }
                    else TodoApi.updateTag(token, id, req)
                }
            }
            "habit" -> when (row.action) {
                "DELETE" -> sid?.let { TodoApi.deleteHabit(token, it) } ?: done
                "SORT" -> TodoApi.sortHabits(token, sortRequest(Habit::class.java, "sortOrder"))
                else -> {
                    val h = LitePal.find(Habit::class.java, row.localRefId) ?: return done
                    val req = HabitRequest(h.title, h.description, h.icon, h.createdAt, h.updatedAt, h.sortOrder,
                        h.isArchived, h.habitType, h.frequencyType, h.frequencyValue, h.targetDays, h.timeOfDay,
                        h.reminderTime, tagIds(HabitTag::class.java, "habitId", h.id) { it.tagId })
                    val id = h.serverId
                    if (id == null) TodoApi.createHabit(token, req).also { r -> r.data?.let { setServerId(h, it.id) } }
                    else TodoApi.updateHabit(token, id, req)
                }
            }
            "habit_record" -> {
                if (row.action == "DELETE") return done // the API deletes records only with their habit
                val rec = LitePal.find(HabitRecord::class.java, row.localRefId) ?: return done
                // A record whose habit row is gone sends nothing; one whose habit has no server id
                // yet waits through ParentNotUploaded.
                val habitId = serverParent("habit", rec.habitId) ?: return done
                val req = HabitRecordRequest(habitId, rec.date, rec.createdAt, rec.updatedAt, rec.isCompleted,
                    rec.totalCount, rec.completedCount,
                    rec.completedSubItemIds?.let { ids -> parseIds(ids).mapNotNull { serverParent("todo", it) } })
                // The record goes as an upsert, so one call covers both create and update, and the
                // returned id is stored as its serverId.
                TodoApi.upsertHabitRecord(token, req).also { r -> r.data?.let { setServerId(rec, it.id) } }
            }
            else -> done
        }
    }

    private fun todoRequest(t: Todo) = TodoRequest(
        t.title, t.description, t.isCompleted, t.createdAt, t.updatedAt, t.completionTime, t.sortOrder,
        serverParent("checklist", t.checklistId), serverParent("habit", t.habitId), t.todoType,
        serverParent("todo", t.parentTodoId), t.level, t.isExpanded, t.childCount,
        tagIds(TodoTag::class.java, "todoId", t.id) { it.tagId },
    )

    /**
     * Finds the link rows by the given column and maps each tag to its server id; links to tags
     * that no longer exist drop out.
     */
    private fun <L> tagIds(links: Class<L>, column: String, localId: Long, tagId: (L) -> Long): List<Long> =
        LitePal.where("$column = ?", localId.toString()).find(links).mapNotNull { serverParent("tag", tagId(it)) }

    /**
     * Sends the server ids of all uploaded rows of the type, ordered by the column and then id, so
     * the list order is the sort order; rows without a serverId are left out.
     */
    private fun sortRequest(type: Class<out LitePalSupport>, column: String) =
        BatchSortRequest(LitePal.where("serverId IS NOT NULL").order("$column, id").find(type).mapNotNull { serverIdOf(it) })

    /** The server id of a local parent row: null when there is none, [ParentNotUploaded] while it is not uploaded. */
    private fun serverParent(type: String, localId: Long?): Long? {
        // A null localId or a missing row means there is no parent, so the request gets null
        // there.
        val parent = model(type, localId ?: return null) ?: return null
        return serverIdOf(parent) ?: throw ParentNotUploaded()
    }

    /**
     * Unknown types give null, so queue stores no server id for them.
     */
    private fun model(type: String, id: Long): LitePalSupport? = when (type) {
        "todo" -> LitePal.find(Todo::class.java, id)
        "checklist" -> LitePal.find(Checklist::class.java, id)
        "tag" -> LitePal.find(Tag::class.java, id)
        "habit" -> LitePal.find(Habit::class.java, id)
        "habit_record" -> LitePal.find(HabitRecord::class.java, id)
        else -> null
    }

    private fun serverIdOf(m: Any?): Long? = when (m) {
        is Todo -> m.serverId
        is Checklist -> m.serverId
        is Tag -> m.serverId
        is Habit -> m.serverId
        is HabitRecord -> m.serverId
        else -> null
    }

    /**
     * Unknown models give 0, which matches no row.
     */
    private fun localIdOf(m: Any): Long = when (m) {
        is Todo -> m.id
        is Checklist -> m.id
        is Tag -> m.id
        is Habit -> m.id
        is HabitRecord -> m.id
        else -> 0L
    }

    /**
     * Updates only the serverId column in the database; the in-memory m keeps its old serverId,
     * and its other unsaved fields are not written.
     */
    private fun setServerId(m: LitePalSupport, serverId: Long) {
        LitePal.update(m.javaClass, ContentValues().apply { put("serverId", serverId) }, localIdOf(m))
    }

    /** "[3, 7]" (List.toString, as HabitRecord.completedSubItemIds is stored) to ids. */
    private fun parseIds(text: String): List<Long> = text.trim('[', ']').split(',').mapNotNull { it.trim().toLongOrNull() }

    // ---- pull ----

    private suspend fun pullChanges(token: String) {
        // Rows pushed a moment ago are no longer pending; rows changed meanwhile are.
        clearPending()
        loadPending()
        do {
            // Asks for changes since lastSyncTime, which starts at 0 after a reset; each page's
            // serverTime becomes the next since value.
            val result = TodoApi.sync(token, prefs().getLong("lastSyncTime", 0L), PAGE_SIZE)
            // A page without data throws with the server's message, which ends the sync.
            val page = result.data ?: throw IllegalStateException(result.message)
            page.tags.forEach(::pullTag)
            page.checklists.forEach(::pullChecklist)
            page.habits.forEach(::pullHabit)
            val touched = page.todos.sortedBy { it.level }.mapNotNull(::pullTodo).toSet()
            page.habitRecords.forEach(::pullRecord)
            page.deletedHabitRecordIds.forEach { pullDelete("habit_record", it) }
            page.deletedTodoIds.forEach { pullDelete("todo", it) }
            page.deletedChecklistIds.forEach { pullDelete("checklist", it) }
            page.deletedHabitIds.forEach { pullDelete("habit", it) }
            page.deletedTagIds.forEach { pullDelete("tag", it) }
            // Runs after this page's deletes, once per checklist id.
            touched.forEach { ChecklistRepository().updateProgress(it) }
            // syncClockOffset is server time minus local time: e.g. a server 1000 ms ahead gives
            // 1000. Both values are stored per page, so a failure part-way resumes from the last
            // complete page.
            prefs().edit().putLong("lastSyncTime", page.serverTime)
                .putLong("syncClockOffset", page.serverTime - System.currentTimeMillis()).apply()
        } while (page.hasMore)
    }

    /**
     * Looks a row up by server id; a null id gives null, and when several rows match the first is
     * used.
     */
    private inline fun <reified T> bySid(serverId: Long?): T? =
        serverId?.let { LitePal.where("serverId = ?", it.toString()).find(T::class.java).firstOrNull() }

    /**
     * A new row has id 0 and is never pending, so server data always fills it.
     */
    private fun isPending(type: String, localId: Long) = localId != 0L && "$type:$localId" in pending

    /**
     * Replaces the row's links: the old links are deleted, then one link is made per server tag id
     * that has a local tag. Unknown tags are skipped, and duplicates collapse.
     */
    private fun <L : LitePalSupport> relink(links: Class<L>, column: String, localId: Long, serverTagIds: List<Long>, make: (Long) -> L) {
        LitePal.deleteAll(links, "$column = ?", localId.toString())
        serverTagIds.mapNotNull { bySid<Tag>(it)?.id }.distinct().forEach { make(it).save() }
    }

    private fun pullTag(r: TagResponse) {
        // A local tag of the same name not yet uploaded is the same tag (names are unique).
        val t = bySid(r.id) ?: LitePal.where("serverId IS NULL AND name = ?", r.name).find(Tag::class.java).firstOrNull() ?: Tag()
        // A pending local tag keeps its values, which its own upload will carry.
        if (isPending("tag", t.id)) return
        t.name = r.name
        t.color = r.color
        t.createdAt = r.createdAt
        t.updatedAt = r.updatedAt
        t.serverId = r.id
        t.save()
    }

    private fun pullChecklist(r: ChecklistResponse) {
        // No match makes a new checklist; a pending one keeps its local fields and tag links.
        val c = bySid(r.id) ?: Checklist()
        if (isPending("checklist", c.id)) return
        c.name = r.name
        c.description = r.description
        c.createdAt = r.createdAt
        c.updatedAt = r.updatedAt
        c.isCompleted = r.isCompleted
        c.isTemplate = r.isTemplate
        c.dueDate = r.dueDate
        c.sortWeight = r.sortWeight
        c.serverId = r.id
        // The links are replaced only after a successful save, since a new row has no id before
        // it.
        if (!c.save()) return
        relink(ChecklistTag::class.java, "checklistId", c.id, r.tagIds) { tag -> ChecklistTag().apply { checklistId = c.id; tagId = tag } }
    }

    private fun pullHabit(r: HabitResponse) {
        val h = bySid(r.id) ?: Habit()
        if (isPending("habit", h.id)) return
        h.title = r.title
        h.description = r.description
        h.icon = r.icon
        h.createdAt = r.createdAt
        h.updatedAt = r.updatedAt
        h.sortOrder = r.sortOrder
        h.isArchived = r.isArchived
        h.habitType = r.habitType
        h.frequencyType = r.frequencyType
        h.frequencyValue = r.frequencyValue
        h.targetDays = r.targetDays
        h.timeOfDay = r.timeOfDay
        h.reminderTime = r.reminderTime
        h.serverId = r.id
        if (!h.save()) return
        relink(HabitTag::class.java, "habitId", h.id, r.tagIds) { tag -> HabitTag().apply { habitId = h.id; tagId = tag } }
    }

    /** Returns the local checklist id of a pulled checklist todo, whose progress then changes. */
    private fun pullTodo(r: TodoResponse): Long? {
        val t = bySid(r.id) ?: Todo()
        if (isPending("todo", t.id)) return null
        t.title = r.title
        t.description = r.description
        t.isCompleted = r.isCompleted
        t.createdAt = r.createdAt
        t.updatedAt = r.updatedAt
        t.completionTime = r.completionTime
        t.sortOrder = r.sortOrder
        // Server parent ids map to local ids; a parent missing locally leaves the link null.
        t.checklistId = bySid<Checklist>(r.checklistId)?.id
        t.habitId = bySid<Habit>(r.habitId)?.id
        t.todoType = r.todoType
        t.parentTodoId = bySid<Todo>(r.parentTodoId)?.id
        t.level = r.level
        t.isExpanded = r.isExpanded
        t.childCount = r.childCount
        t.serverId = r.id
        if (!t.save()) return null
        relink(TodoTag::class.java, "todoId", t.id, r.tagIds) { tag -> TodoTag().apply { todoId = t.id; tagId = tag } }
        return t.checklistId
    }

    private fun pullRecord(r: HabitRecordResponse) {
        // A record whose habit is not stored locally is skipped entirely.
        val habitId = bySid<Habit>(r.habitId)?.id ?: return
        // Matches by server id first, then by a local record of the same habit and date not yet
        // uploaded, so a day recorded on both sides ends up as one row.
        val rec = bySid(r.id)
            ?: LitePal.where("serverId IS NULL AND habitId = ? AND date = ?", habitId.toString(), r.date).find(HabitRecord::class.java).firstOrNull()
            ?: HabitRecord()
        if (isPending("habit_record", rec.id)) return
        rec.habitId = habitId
        rec.date = r.date
        rec.createdAt = r.createdAt
        rec.updatedAt = r.updatedAt
        rec.isCompleted = r.isCompleted
        rec.totalCount = r.totalCount
        rec.completedCount = r.completedCount
        // Server sub-item ids become local ids in List.toString form, as toggleSubItem reads them;
        // unknown ids drop out.
        rec.completedSubItemIds = r.completedSubItemIds?.mapNotNull { bySid<Todo>(it)?.id }?.toString()
        rec.serverId = r.id
        rec.save()
    }

    private fun pullDelete(type: String, serverId: Long) {
        // Unknown type strings fall through to HabitRecord, and a server id with no local row ends
        // the call here.
        val local = when (type) {
            "todo" -> bySid<Todo>(serverId)
            "checklist" -> bySid<Checklist>(serverId)
            "tag" -> bySid<Tag>(serverId)
            "habit" -> bySid<Habit>(serverId)
            else -> bySid<HabitRecord>(serverId)
        } ?: return
        val id = localIdOf(local)
        // A row with a waiting or failed local change is kept, so its upload can still run.
        if (isPending(type, id)) return
        val key = id.toString()
        when (type) {
            "todo" -> LitePal.deleteAll(TodoTag::class.java, "todoId = ?", key)
            "checklist" -> {
                LitePal.deleteAll(Todo::class.java, "checklistId = ?", key)
                LitePal.deleteAll(ChecklistTag::class.java, "checklistId = ?", key)
            }
            "tag" -> listOf(ChecklistTag::class.java, TodoTag::class.java, HabitTag::class.java)
                .forEach { LitePal.deleteAll(it, "tagId = ?", key) }
            "habit" -> {
                LitePal.deleteAll(HabitRecord::class.java, "habitId = ?", key)
                LitePal.deleteAll(Todo::class.java, "habitId = ?", key)
                LitePal.deleteAll(HabitTag::class.java, "habitId = ?", key)
            }
        }
        // The row itself goes last, by its local id.
        LitePal.delete(local.javaClass, id)
    }

    // ---- strategies ----

    // Wipes all local data and resets the sync timestamp so the next sync pulls everything.
    private fun wipeLocalData() {
        // Every table is cleared, inbox items included, although no resource type here covers
        // them.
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

    // Resets the sync timestamp while keeping local data.
    private fun resetSyncTime() {
        // SyncQueue is left untouched here, unlike the full wipe.
        prefs().edit().putLong("lastSyncTime", 0L).apply()
    }

    /** LOCAL_WINS: every local row is queued for upload, parents first. */
    private fun queueAllLocal() {
        // New rows are queued as CREATE and uploaded ones as UPDATE; queue skips a row that
        // already has a waiting entry, so nothing is doubled.
        fun all(type: String, rows: List<LitePalSupport>) =
            rows.forEach { queue(type, if (serverIdOf(it) == null) "CREATE" else "UPDATE", localIdOf(it)) }
        all("tag", LitePal.findAll(Tag::class.java))
        all("checklist", LitePal.findAll(Checklist::class.java))
        all("habit", LitePal.findAll(Habit::class.java))
        all("todo", LitePal.order("level, id").find(Todo::class.java))
        all("habit_record", LitePal.findAll(HabitRecord::class.java))
    }
}
