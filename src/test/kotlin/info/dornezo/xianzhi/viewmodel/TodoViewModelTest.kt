package info.dornezo.xianzhi.viewmodel

import app.data.repository.ChecklistRepository
import info.dornezo.xianzhi.ui.viewmodel.TodoViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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

        val (passport, charger) = vm.todosFlow.value
        vm.updateTodoCompletion(passport.id, true)
        vm.settle()
        assertEquals(0.5f, checklists.getChecklist(trip.id)!!.progress)
        assertEquals(1 to 2, vm.completedCountFlow.value to vm.todoCountFlow.value)

        vm.moveTodoToChecklist(charger.id, home.id)
        vm.settle()
        assertEquals(listOf("护照"), titles())
        assertTrue(checklists.getChecklist(trip.id)!!.isCompleted)
        assertEquals(0f, checklists.getChecklist(home.id)!!.progress)

        vm.updateTodo(passport.id, "护照和签证", null)
        vm.settle()
        assertEquals(listOf("护照和签证"), titles())
        vm.deleteTodo(passport.id)
        vm.settle()
        assertTrue(titles().isEmpty())
        assertFalse(checklists.getChecklist(trip.id)!!.isCompleted)
    }

    @Test
    fun savedOrderIsKeptAndNewTodosGoLast() {
        val checklist = checklists.createChecklist("购物", null)
        vm.loadTodosByChecklistId(checklist.id)
        listOf("a", "b", "c").forEach { vm.addTodo(it, null, checklist.id); vm.settle() }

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
        assertEquals(listOf("买菜", "取快递"), vm.inboxItemsFlow.value.map { it.title }.sorted())
        val vegetables = vm.inboxItemsFlow.value.single { it.title == "买菜" }

        vm.editInboxItem(vegetables.id, "买水果", "苹果")
        vm.settle()
        assertEquals("苹果", vm.inboxItemsFlow.value.single { it.id == vegetables.id }.description)
        vm.deleteInboxTodo(vegetables.id)
        vm.settle()
        assertEquals(listOf("取快递"), vm.inboxItemsFlow.value.map { it.title })

        vm.clearAllInboxItems()
        vm.settle()
        assertTrue(vm.inboxItemsFlow.value.isEmpty())
    }
}
