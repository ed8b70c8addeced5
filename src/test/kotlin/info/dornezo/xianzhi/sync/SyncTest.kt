package info.dornezo.xianzhi.sync

import app.data.repository.ChecklistRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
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
import info.dornezo.xianzhi.data.network.ApiClient
import info.dornezo.xianzhi.data.network.TodoApi
import info.dornezo.xianzhi.data.network.TodoRequest
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller
import info.dornezo.xianzhi.ui.screen.loginMergeSync
import info.dornezo.xianzhi.ui.screen.loginServerWinsSync
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : ServerTest() {
    private val todos = TodoRepository()
    private val checklists = ChecklistRepository()
    private val tags = TagRepository()

    private fun serverState(token: String) = runBlocking { TodoApi.sync(token, 0, 500) }.data!!
    private fun localTitles() = LitePal.findAll(Todo::class.java).map { it.title }.toSet()
    private fun serverTitles(token: String) = serverState(token).todos.map { it.title }.toSet()

    /** Runs [block] (which starts a strategy sync) and waits for the poller's sync event. */
    private fun awaitSyncEvent(block: suspend () -> Unit) = runBlocking {
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is subscribed
        // before block starts the sync that emits the event.
        val event = async(start = CoroutineStart.UNDISPATCHED) { SyncPoller.syncEventFlow.first() }
        block()
        // A missing event fails after 15 seconds instead of hanging the test.
        withTimeout(15_000) { event.await() }
    }

    @Test
    fun writesReachTheServerAnEmptyDatabasePullsThemAndDeletionsTravelBothWays() {
        val token = register(newEmail())
        val tag = tags.createTag("工作")
        val list = checklists.createChecklist("出差", "行李")
        checklists.addTagToChecklist(list.id, tag.id)
        val passport = todos.createTodo("护照", null, list.id)
        val charger = todos.createTodo("充电器", null, list.id)
        todos.setTodoCompleted(passport.id, true)
        // Written directly: the rows HabitRepository would write, and the queue calls it makes.
        val habit = Habit().apply { title = "跑步" }.also { it.save() }
        SyncManager.enqueue("habit", "CREATE", habit.id)
        val record = HabitRecord().apply { habitId = habit.id; date = "2025-01-02"; isCompleted = true; totalCount = 1; completedCount = 1 }
        record.save()
        SyncManager.enqueue("habit_record", "UPDATE", record.id)
        // Two syncs started together: one runs, so nothing is created twice.
        runBlocking(Dispatchers.IO) { List(2) { async { SyncManager.sync(token) } }.awaitAll() }
        // settle runs after the concurrent pair, so the delayed syncs from the repository writes
        // are finished too before the queue is checked.
        settle(token)

        // An empty queue shows that every queued write, from both the repositories and the direct
        // enqueue calls, was consumed.
        assertEquals(0, LitePal.count(SyncQueue::class.java))
        val server = serverState(token)
        assertEquals(listOf("充电器", "护照"), server.todos.map { it.title }.sorted())
        assertTrue(server.todos.single { it.title == "护照" }.isCompleted)
        val serverList = server.checklists.single()
        assertEquals(listOf(server.tags.single().id), serverList.tagIds)
        assertEquals(setOf(serverList.id), server.todos.map { it.checklistId }.toSet())
        assertEquals(server.habits.single().id, server.habitRecords.single().habitId)

        // A second, empty database pulls it all, joined again by local ids.
        listOf(Todo::class.java, Checklist::class.java, Tag::class.java, Habit::class.java, HabitRecord::class.java,
            InboxItem::class.java, SyncQueue::class.java, ChecklistTag::class.java, TodoTag::class.java, HabitTag::class.java,
        ).forEach { LitePal.deleteAll(it) }
        // With the tables emptied and SyncManager's preferences cleared, the next settle starts
        // with nothing kept locally from the earlier syncs.
        SyncManager.prefs().edit().clear().commit()
        settle(token)
        val pulled = checklists.getChecklists().single()
        assertEquals("出差", pulled.name)
        assertEquals(listOf("工作"), pulled.tags.map { it.name })
        assertEquals(0.5f, pulled.progress)
        assertEquals(setOf("护照", "充电器"), todos.getTodosByChecklist(pulled.id).map { it.title }.toSet())
        val pulledHabit = LitePal.findAll(Habit::class.java).single()
        assertEquals("跑步", pulledHabit.title)
        assertEquals(pulledHabit.id, LitePal.findAll(HabitRecord::class.java).single().habitId)

        // Deleted here, gone there; deleted there (another device), gone here.
        todos.deleteTodo(todos.getTodosByChecklist(pulled.id).single { it.title == "充电器" }.id)
        settle(token)
        assertEquals(setOf("护照"), serverTitles(token))
        // server holds the state read before the wipe, so this is the server id of the surviving
        // 护照.
        runBlocking { TodoApi.deleteTodo(token, server.todos.single { it.title == "护照" }.id) }
        // The tag deletion rides the same settle and is checked on the server side below.
        tags.deleteTag(LitePal.findAll(Tag::class.java).single().id)
        settle(token)
        assertEquals(emptySet<String>(), localTitles())
        assertEquals(0, serverState(token).tags.size)
    }

    @Test
    fun eachStrategyDoesWhatItsDialogSays() {
        val email = newEmail()
        var token = register(email)
        todos.createTodo("云端", null, null)
        settle(token)
        runBlocking { auth.logout(deleteLocalData = true) }

        // 云端覆盖本地: local data is cleared, the cloud's comes back; unsynced local data is lost.
        todos.createTodo("本地一", null, null)
        Thread.sleep(1_000) // the write's own sync (500 ms on) finds no one signed in, as a user's would
        token = signIn(email)
        awaitSyncEvent { loginServerWinsSync(app) }
        SyncPoller.stopPolling() // started by the sign-in; its own syncs would race the steps below
        settle(token)
        // 本地一 is gone from both sides: the strategy cleared it locally before it was ever pushed.
        assertEquals(setOf("云端"), localTitles())
        assertEquals(setOf("云端"), serverTitles(token))

        // Merge: both sides keep their rows.
        runBlocking { auth.logout() }
        todos.createTodo("本地二", null, null)
        token = signIn(email)
        awaitSyncEvent { loginMergeSync(app) }
        SyncPoller.stopPolling() // started by the sign-in; its own syncs would race the steps below
        settle(token)
        assertEquals(setOf("云端", "本地二"), localTitles())
        assertEquals(setOf("云端", "本地二"), serverTitles(token))

        // 本地覆盖云端: a row changed in the cloud meanwhile gets the local copy back.
        val cloud = LitePal.where("title = ?", "云端").find(Todo::class.java).single()
        // Changes only the server copy; the local row still says 云端, so the two sides now
        // disagree.
        runBlocking { TodoApi.updateTodo(token, cloud.serverId!!, TodoRequest("别处改", createdAt = 0, updatedAt = 0)) }
        // LOCAL_WINS has to push the local title over the server's change, so both sides end with
        // 云端 again.
        awaitSyncEvent { SyncPoller.syncWithStrategyAndNotify(token, SyncManager.ConflictStrategy.LOCAL_WINS) }
        assertEquals(setOf("云端", "本地二"), serverTitles(token))
        assertEquals(setOf("云端", "本地二"), localTitles())
    }

    @Test
    fun aRefusedPushIsListedAsFailedUntilResetAndLogoutKeepsOnlyUnsyncedRows() {
        val token = register(newEmail())
        val todo = todos.createTodo("甲", null, null)
        settle(token)
        val serverId = LitePal.find(Todo::class.java, todo.id)!!.serverId!!
        // Deleting the synced row on the server and then editing it locally makes the next push an
        // UPDATE of a server row that no longer exists.
        runBlocking { TodoApi.deleteTodo(token, serverId) } // another device
        todos.updateTodo(todo.id, "甲改", null)
        settle(token)
        // The refused push stays in the queue with STATUS_FAILED instead of being dropped;
        // retryCount 1 records the one attempt.
        var failed = LitePal.where("status = ${SyncManager.STATUS_FAILED}").find(SyncQueue::class.java).single()
        assertEquals("UPDATE" to 1, failed.action to failed.retryCount)
        assertTrue(failed.errorMsg!!.isNotBlank())
        // The count shown for conflicts is 1 here, matching the single failed entry.
        assertEquals(1, SyncManager.conflictCountState.value)
        assertEquals("甲改", todos.getTodo(todo.id)!!.title) // the server's deletion waits behind the local change

        // A pull alone retries the failed entry: retryCount goes from 1 to 2 and the entry stays
        // failed.
        runBlocking { SyncManager.pullFromCloud(token) }
        failed = LitePal.where("status = ${SyncManager.STATUS_FAILED}").find(SyncQueue::class.java).single()
        assertEquals(2, failed.retryCount)
        // resetLocal empties the queue and brings the conflict count back to 0, as the next two
        // asserts check.
        SyncManager.resetLocal()
        assertEquals(0, LitePal.count(SyncQueue::class.java))
        assertEquals(0, SyncManager.conflictCountState.value)

        // Logout while the server is out of reach: the synced todo goes, the unsynced one and inbox items stay.
        val synced = todos.createTodo("已同步", null, null)
        settle(token)
        ApiClient.baseUrl = "http://localhost:1"
        try {
            todos.createTodo("未同步", null, null)
            // Logout still answers 200 with the server unreachable.
            assertEquals(200, runBlocking { auth.logout() }.code)
        } finally {
            ApiClient.baseUrl = "http://localhost:${server.port}"
        }
        assertNull(todos.getTodo(synced.id))
        assertEquals(setOf("未同步"), localTitles())
        assertEquals(setOf("甲", "已同步", "未同步"), LitePal.findAll(InboxItem::class.java).map { it.title }.toSet())
        assertEquals("", runBlocking { auth.getToken() })
    }
}
