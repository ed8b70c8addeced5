package info.dornezo.xianzhi.data

import app.data.repository.ChecklistRepository
import app.data.repository.InboxRepository
import app.data.repository.TagRepository
import app.data.repository.TodoRepository
import info.dornezo.xianzhi.data.model.ChecklistStatus
import info.dornezo.xianzhi.data.model.ChecklistTag
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.data.model.Todo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val checklists = ChecklistRepository()
    private val todos = TodoRepository()
    private val tags = TagRepository()

    @Test
    fun checklistWithTagsAndTodosLivesAndDiesWithItsLinks() {
        val tag = tags.createTag("工作")
        // A due date of 1 is long past, which is why the half-done checklist later reads as
        // OVERDUE.
        val checklist = checklists.createChecklist("出差", "行李", dueDate = 1L)
        assertTrue(checklist.id > 0)
        assertTrue(checklists.addTagToChecklist(checklist.id, tag.id))
        // Adding the same tag a second time still returns true and leaves one link, as the single
        // name below shows.
        assertTrue(checklists.addTagToChecklist(checklist.id, tag.id))
        assertEquals(listOf("工作"), checklists.getChecklist(checklist.id)!!.tags.map { it.name })
        val first = todos.createTodo("护照", null, checklist.id)
        todos.createTodo("充电器", "两个", checklist.id)
        assertEquals(2, checklists.getChecklist(checklist.id)!!.todoCount)

        todos.setTodoCompleted(first.id, true)
        checklists.updateProgress(checklist.id)
        var stored = checklists.getChecklist(checklist.id)!!
        assertEquals(0.5f, stored.progress)
        assertFalse(stored.isCompleted)
        assertEquals(ChecklistStatus.OVERDUE, stored.currentStatus)

        todos.getTodosByChecklist(checklist.id).forEach { todos.setTodoCompleted(it.id, true) }
        checklists.updateProgress(checklist.id)
        stored = checklists.getChecklist(checklist.id)!!
        assertEquals(1f, stored.progress)
        assertEquals(ChecklistStatus.COMPLETED, stored.currentStatus)

        // The due date is not passed and ends up null, so an update without it clears the old
        // value.
        assertTrue(checklists.updateChecklist(checklist.id, "出差二", null))
        stored = checklists.getChecklist(checklist.id)!!
        assertEquals("出差二", stored.name)
        assertNull(stored.dueDate)

        assertTrue(checklists.deleteChecklist(checklist.id))
        assertNull(checklists.getChecklist(checklist.id))
        assertEquals(0, LitePal.count(Todo::class.java))
        assertEquals(0, LitePal.count(ChecklistTag::class.java))
    }

    @Test
    fun inboxKeepsOneItemPerTitle() {
        val inbox = InboxRepository()
        todos.createTodo("买牛奶", "全脂", null)
        todos.createTodo("买牛奶", "脱脂", null)
        assertEquals(1, LitePal.count(InboxItem::class.java))
        assertEquals("全脂", inbox.getInboxItems().single().description)

        // With updateExisting set, the existing item's description is overwritten. The call
        // returns whether it wrote and the item.
        val (written, item) = inbox.saveInboxItem("买牛奶", "低脂", updateExisting = true)
        assertTrue(written)
        assertEquals("低脂", inbox.getInboxItem(item.id)!!.description)
        assertEquals(1, LitePal.count(InboxItem::class.java))
        assertTrue(inbox.deleteInboxItem(item.id))
        // hasInboxItem looks the item up by title, and it is gone after the delete.
        assertFalse(inbox.hasInboxItem("买牛奶"))

        // A checklist todo matches only while its title is in the inbox; the check writes nothing.
        val checklist = checklists.createChecklist("超市", null)
        todos.moveToChecklist(todos.getTodos().first().id, checklist.id)
        assertFalse(todos.hasInboxMatches(checklist.id))
        assertEquals(0, LitePal.count(InboxItem::class.java))
        inbox.saveInboxItem("买牛奶")
        // Saving the title back into the inbox makes the same checklist match.
        assertTrue(todos.hasInboxMatches(checklist.id))
    }

    @Test
    fun tagsAreUpdatedAndDeletedWithTheirLinks() {
        val tag = tags.createTag("家", "#FF0000")
        val checklist = checklists.createChecklist("周末", null)
        checklists.addTagToChecklist(checklist.id, tag.id)
        // Only the name is updated; the color given at creation stays.
        assertTrue(tags.updateTag(tag.id, name = "家庭"))
        assertEquals("家庭", tags.getTag(tag.id)!!.name)
        assertEquals("#FF0000", tags.getTag(tag.id)!!.color)
        // The tag's getChecklists lists the checklists it is linked to.
        assertEquals(listOf(checklist.id), tags.getTag(tag.id)!!.getChecklists().map { it.id })

        assertTrue(tags.deleteTag(tag.id))
        assertTrue(tags.getTags().isEmpty())
        assertTrue(tags.getTagsByChecklist(checklist.id).isEmpty())
        // After the tag is deleted its link is gone too, so removing it returns false.
        assertFalse(checklists.removeTagFromChecklist(checklist.id, tag.id))
    }
}
