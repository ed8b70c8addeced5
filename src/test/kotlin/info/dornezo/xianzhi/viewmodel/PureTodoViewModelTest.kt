package info.dornezo.xianzhi.viewmodel

import android.os.Looper
import app.data.repository.ChecklistRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.TodoTag
import info.dornezo.xianzhi.data.model.TodoType
import info.dornezo.xianzhi.ui.viewmodel.PureTodoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PureTodoViewModelTest {
    private val vm = PureTodoViewModel(RuntimeEnvironment.getApplication()).settle()
    private val tags = TagRepository()

    private fun all() = vm.allTodos.value.map { it.title }
    private fun visible() = vm.filteredTodos.value.map { it.title }

    @Test
    fun createChildEditCompleteFilterDelete() {
        val home = tags.createTag("家")
        val work = tags.createTag("工作")
        vm.createPureTodo("大扫除", tagIds = listOf(home.id))
        vm.settle()
        val parent = vm.allTodos.value.single()
        vm.createChildPureTodo(parent.id, "擦窗")
        vm.settle()
        assertEquals(listOf("大扫除", "擦窗"), visible())
        // The child sits at level 1 under its level-0 parent and is not among the roots.
        assertEquals(listOf(0, 1), vm.filteredTodos.value.map { it.level })
        assertEquals(listOf("大扫除"), vm.rootTodos.value.map { it.title })

        vm.toggleTodoExpansion(parent.id)
        vm.settle()
        assertEquals(listOf("大扫除"), visible())
        // Collapsing the parent hides the child from filteredTodos but not from counts: 2 total, 0
        // done.
        assertEquals(2 to 0, vm.counts.value)

        val child = vm.allTodos.value.single { it.title == "擦窗" }
        vm.updatePureTodo(child.id, "擦窗户", "内外", listOf(work.id, home.id))
        vm.settle()
        vm.updatePureTodo(child.id, "擦窗户", "内外", listOf(work.id))
        vm.settle()
        // The second update drops "家", leaving only "工作" on the child.
        assertEquals(listOf("工作"), vm.todoTagsMap.value[child.id]!!.map { it.name })
        vm.updateTodoStatus(child.id, true)
        vm.settle()
        assertEquals(2 to 1, vm.counts.value)

        // A tag picked, then cleared before its load comes back: that stale load changes nothing.
        // (A load done before selectTag returns, not suspended, is no such case: try again.)
        val before = all()
        // Loops until selecting "工作" leaves loading true on return, meaning its load has suspended
        // on IO.
        do { vm.selectTag(null); vm.settle(); vm.selectTag(work) } while (!vm.loading.value)
        // Waits until that load's result is queued on the main looper without running it.
        awaitMainLooperTask()
        vm.selectTag(null)
        // Runs only the queued stale result. allTodos is unchanged, and loading stays true because
        // the later load is still out.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(before, all())
        assertTrue(vm.loading.value)
        vm.settle()
        assertNull(vm.errorMessage.value)
        // The later load finishes without an error and clears loading.
        assertFalse(vm.loading.value)

        vm.selectTag(work)
        vm.settle()
        assertEquals(listOf("擦窗户"), all())
        // With "工作" selected, only the child is loaded, and counts cover just that list: 1 total,
        // 1 done.
        assertEquals(1 to 1, vm.counts.value)
        vm.selectTag(null)
        vm.settle()

        vm.deletePureTodo(parent.id)
        vm.settle()
        assertTrue(all().isEmpty())
        assertEquals(0, LitePal.count(TodoTag::class.java))
    }

    @Test
    fun checklistTodosStayOutAndConvertMovesTheTree() {
        val checklist = ChecklistRepository().createChecklist("清单", null)
        TodoRepository().createTodo("清单里的", null, checklist.id)
        vm.createPureTodo("  ")
        // A blank title sets errorMessage at once, before any settle.
        assertNotNull(vm.errorMessage.value)
        vm.createPureTodo("写报告")
        vm.settle()
        assertEquals(listOf("写报告"), all())

        val report = vm.allTodos.value.single()
        vm.createChildPureTodo(report.id, "查数据")
        vm.settle()
        vm.convertToChecklistTodo(report.id, checklist.id)
        vm.settle()
        assertTrue(all().isEmpty())
        val moved = TodoRepository().getTodosByChecklist(checklist.id)
        assertEquals(listOf("清单里的", "写报告", "查数据"), moved.map { it.title })
        assertTrue(moved.all { it.todoType == TodoType.CHECKLIST_TODO.value && it.parentTodoId == null })
    }
}
