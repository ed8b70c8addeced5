package info.dornezo.xianzhi.viewmodel

import android.content.ContentValues
import app.data.repository.ChecklistRepository
import info.dornezo.xianzhi.data.model.Todo
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoViewModelTest {
    private val vm = TodoViewModel()
    private val checklists = ChecklistRepository()

    private fun titles() = vm.todosFlow.value.map { it.title }

    @Test
    fun checklistTodosAddCompleteMoveDelete() {
        val trip = checklists.createChecklist("出差", null)
        val home = checklists.createChecklist("居家", null)
        vm.loadTodosByChecklistId(trip.id)
        vm.addTodo("护照", null, trip.id)
        vm.settle()
        vm.addTodo("充电器", "两个", trip.id)
        vm.settle()
        assertEquals(listOf("护照", "充电器"), titles())

        // Destructuring follows the add order: "护照" first, then "充电器".
        val (passport, charger) = vm.todosFlow.value
        vm.updateTodoCompletion(passport.id, true)
        vm.settle()
        assertEquals(0.5f, checklists.getChecklist(trip.id)!!.progress)
        assertEquals(1 to 2, vm.completedCountFlow.value to vm.todoCountFlow.value)
        vm.loadTodosStatistics()
        vm.settle()
        // "护照" was completed today, so today's count is 1 after the statistics reload.
        assertEquals(1, vm.completedTodayCountFlow.value)

        vm.moveTodoToChecklist(charger.id, home.id)
        vm.settle()
        assertEquals(listOf("护照"), titles())
        assertTrue(checklists.getChecklist(trip.id)!!.isCompleted)
        assertEquals(0f, checklists.getChecklist(home.id)!!.progress)

        // Completed yesterday and edited today: not one of today's completions.
        LitePal.update(Todo::class.java, ContentValues().apply { put("completionTime", System.currentTimeMillis() - 86_400_000) }, passport.id)
        vm.updateTodo(passport.id, "护照和签证", null)
        vm.settle()
        assertEquals(listOf("护照和签证"), titles())
        vm.loadTodosStatistics()
        vm.settle()
        assertEquals(0, vm.completedTodayCountFlow.value)
        vm.deleteTodo(passport.id)
        vm.settle()
        assertTrue(titles().isEmpty())
        assertFalse(checklists.getChecklist(trip.id)!!.isCompleted)
    }

    @Test
    fun savedOrderIsKeptAndNewTodosGoLast() {
        val checklist = checklists.createChecklist("购物", null)
        vm.loadTodosByChecklistId(checklist.id)
        // Settling after each add keeps a, b and c in that order.
        listOf("a", "b", "c").forEach { vm.addTodo(it, null, checklist.id); vm.settle() }

        // saveTodoOrder suspends, so it runs under runBlocking.
        runBlocking { vm.saveTodoOrder(vm.todosFlow.value.reversed()) }
        vm.settle()
        assertEquals(listOf("c", "b", "a"), titles())

        vm.addTodo("d", null, checklist.id)
        vm.settle()
        assertEquals(listOf("c", "b", "a", "d"), titles())
    }

    @Test
    fun inboxAddEditDeleteClear() {
        vm.addTodo("买菜", "西红柿")
        vm.settle()
        vm.addTodo("买菜", "土豆")
        vm.settle()
        vm.addTodo("取快递")
        vm.settle()
        // Two adds with the same title "买菜" leave a single inbox item.
        assertEquals(listOf("买菜", "取快递"), vm.inboxItemsFlow.value.map { it.title }.sorted())
        // Editing a todo adds no inbox item.
        val parcel = vm.todoDao.getTodos().single { it.title == "取快递" }
        vm.addOrUpdateTodo(parcel.id, "取两个快递", null, false, null)
        vm.settle()
        assertEquals("取两个快递", vm.todoDao.getTodo(parcel.id)!!.title)
        assertEquals(listOf("买菜", "取快递"), vm.inboxItemsFlow.value.map { it.title }.sorted())
        val vegetables = vm.inboxItemsFlow.value.single { it.title == "买菜" }

        vm.editInboxItem(vegetables.id, "买水果", "苹果")
        vm.settle()
        // Editing the inbox item replaces its description with "苹果".
        assertEquals("苹果", vm.inboxItemsFlow.value.single { it.id == vegetables.id }.description)
        vm.deleteInboxTodo(vegetables.id)
        vm.settle()
        assertEquals(listOf("取快递"), vm.inboxItemsFlow.value.map { it.title })

        vm.clearAllInboxItems()
        vm.settle()
        // Clearing removes the remaining "取快递" item.
        assertTrue(vm.inboxItemsFlow.value.isEmpty())
    }
}
