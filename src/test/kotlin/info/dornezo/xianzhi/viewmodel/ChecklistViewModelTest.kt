/*
 * Exercises ChecklistViewModel against the LitePal store, calling settle after each view model
 * call so its coroutines finish before any flow is read. Repositories set data up directly, and
 * the view model's flows are checked afterwards. The tests cover creation with tags reused by
 * name, edits, deletion along with tag links, templates and copies made from them, sort orders
 * that persist across instances, weights, bulk deletion of completed checklists, and tag filtering
 * that keeps checklists and templates apart.
 */
package info.dornezo.xianzhi.viewmodel

import app.data.repository.ChecklistRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.ChecklistSortOrder
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChecklistViewModelTest {
    /**
     * Settling at construction lets the initial load finish, so each test starts from loaded
     * flows.
     */
    private val vm = ChecklistViewModel(RuntimeEnvironment.getApplication()).settle()
    private val repo = ChecklistRepository()
    private val todos = TodoRepository()
    private val tags = TagRepository()

    /**
     * Names are returned in the order allChecklistsFlow holds them, which the sort tests below
     * rely on.
     */
    private fun names() = vm.allChecklistsFlow.value.map { it.name }

    @Test
    fun createEditDelete() {
        val work = tags.createTag("工作")
        // "工作" is passed both as an existing tag id and as a tag name, next to the new name "旅行".
        // The due date is 5.
        vm.createChecklist("出差", "行李", false, listOf(work.id), listOf("旅行", "工作"), 5L)
        vm.settle()
        val created = vm.allChecklistsFlow.value.single()
        assertEquals(5L, created.dueDate)
        // "工作" is reused, "旅行" is new.
        assertEquals(setOf("工作", "旅行"), runBlocking { vm.getTagsForChecklist(created.id) }.map { it.name }.toSet())
        // Only two tags exist afterwards, so neither the id nor the name produced a second "工作".
        assertEquals(2, tags.getTags().size)

        vm.updateChecklist(created.id, "出差二", "护照", 9L)
        vm.settle()
        assertEquals("出差二", vm.currentChecklistFlow.value!!.name)
        assertEquals(listOf("出差二"), names())

        vm.deleteChecklist(created.id)
        vm.settle()
        assertTrue(names().isEmpty())
        // Deleting the checklist also removes its ChecklistTag link rows.
        assertEquals(0, LitePal.count(ChecklistTag::class.java))
    }

    @Test
    fun saveAsTemplateAndCreateFromIt() {
        val tag = tags.createTag("家")
        val checklist = repo.createChecklist("周末", "打扫")
        repo.addTagToChecklist(checklist.id, tag.id)
        todos.createTodo("拖地", null, checklist.id)
        todos.createTodo("洗衣", null, checklist.id)

        vm.saveAsTemplate(checklist.id, "周末模板", "每周")
        vm.settle()
        val template = vm.templatesFlow.value.single()
        assertEquals("周末模板", template.name)
        assertEquals(2, template.todoCount)
        // getChecklists still lists only "周末" under its own name, so saving a template leaves the
        // source untouched and keeps the template out of this list.
        assertEquals(listOf("周末"), repo.getChecklists().map { it.name })

        vm.createChecklistFromTemplate(template.id, "本周")
        vm.settle()
        val copy = vm.allChecklistsFlow.value.single { it.name == "本周" }
        assertFalse(copy.isTemplate)
        assertEquals(listOf("拖地", "洗衣"), todos.getTodosByChecklist(copy.id).map { it.title })
        assertEquals(listOf("家"), copy.tags.map { it.name })
    }

    @Test
    fun sortOrdersWeightsAndDeleteCompleted() {
        val b = repo.createChecklist("B", null, dueDate = 20L)
        val a = repo.createChecklist("A", null)
        val c = repo.createChecklist("C", null, dueDate = 10L)
        todos.setTodoCompleted(todos.createTodo("x", null, b.id).id, true)
        vm.updateChecklistProgress(b.id)
        vm.settle()
        assertEquals(listOf("A", "C"), vm.activeChecklistsFlow.value.map { it.name }.sorted())

        vm.updateSortOrder(ChecklistSortOrder.BY_NAME_DESC)
        vm.settle()
        assertEquals(listOf("C", "B", "A"), names())
        vm.updateSortOrder(ChecklistSortOrder.BY_DUE_DATE_ASC)
        vm.settle()
        // Due ascending puts C (10) before B (20), and A, which has no due date, comes last.
        assertEquals(listOf("C", "B", "A"), names())
        vm.updateSortOrder(ChecklistSortOrder.BY_DUE_DATE_DESC)
        vm.settle()
        // Due descending gives B (20), then C (10), then A. A checklist with no due date stays
        // last in both directions.
        assertEquals(listOf("B", "C", "A"), names())
        // A fresh view model starts with the last chosen order, so the order is stored outside the
        // instance.
        assertEquals(ChecklistSortOrder.BY_DUE_DATE_DESC, ChecklistViewModel(RuntimeEnvironment.getApplication()).settle().sortOrder.value)

        vm.updateChecklistWeight(a.id, 5)
        vm.updateChecklistWeight(c.id, 3)
        vm.settle()
        vm.sortChecklistsByWeight()
        vm.settle()
        // Weights A = 5, C = 3, with B unset, sort as A, C, B, so higher weights come first.
        assertEquals(listOf("A", "C", "B"), names())

        // B is the only completed checklist, so it alone is deleted.
        vm.deleteAllCompletedChecklists()
        vm.settle()
        assertNull(repo.getChecklist(b.id))
        assertEquals(listOf("A", "C"), names().sorted())
    }

    @Test
    fun tagFilterSplitsChecklistsAndTemplates() {
        val tag = tags.createTag("学习")
        val other = tags.createTag("运动")
        val checklist = repo.createChecklist("读书", null)
        val template = repo.createChecklist("读书模板", null, isTemplate = true)
        repo.createChecklist("跑步", null)
        // The tags are set twice. The second call replaces "运动" with "学习" rather than adding to
        // it, which is why the "运动" filter below finds nothing.
        vm.updateChecklistTags(checklist.id, listOf(other.id))
        vm.settle()
        vm.updateChecklistTags(checklist.id, listOf(tag.id))
        // The template's tag is added through the repository, so loadTemplates is needed before
        // the view model sees it.
        repo.addTagToChecklist(template.id, tag.id)
        vm.loadTemplates()
        vm.settle()

        vm.selectTag(tag)
        vm.settle()
        // Selecting "学习" filters checklists and templates separately: "读书" appears in one list and
        // "读书模板" in the other.
        assertEquals(listOf("读书"), vm.filteredChecklistsFlow.value.map { it.name })
        assertEquals(listOf("读书模板"), vm.filteredTemplatesFlow.value.map { it.name })
        vm.selectTag(other)
        vm.settle()
        assertTrue(vm.filteredChecklistsFlow.value.isEmpty())

        // Clearing the tag needs no settle. Both unfiltered lists are full at once, with two
        // checklists and one template.
        vm.selectTag(null)
        assertEquals(2, vm.filteredChecklistsFlow.value.size)
        assertEquals(1, vm.filteredTemplatesFlow.value.size)
    }
}
