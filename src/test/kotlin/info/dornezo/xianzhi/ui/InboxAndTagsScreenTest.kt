/*
 * UI tests for the inbox and tags screens, each opened over Root. Items and tags are seeded
 * through the repositories or created on the screen, edited and deleted through dialogs, and each
 * change is awaited in the repository before it is checked on screen.
 */
package info.dornezo.xianzhi.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.data.repository.InboxRepository
import app.data.repository.TagRepository
import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.ui.navigation.InboxRoute
import info.dornezo.xianzhi.ui.navigation.TagsRoute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboxAndTagsScreenTest : ScreenTest() {
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun inboxEditsDeletesAndClears() {
        val inbox = InboxRepository()
        // saveInboxItem returns a pair whose second part is the saved item; its id is used for the
        // later lookup.
        val milk = inbox.saveInboxItem("买牛奶").second
        inbox.saveInboxItem("取快递")
        inbox.saveInboxItem("交电费")
        start(Root, InboxRoute)
        waitForText("买牛奶")

        compose.onNodeWithText("买牛奶").performClick()
        compose.onNodeWithText("标题").performTextReplacement("买酸奶")
        compose.onNodeWithText("保存").performClick()
        waitFor { inbox.getInboxItem(milk.id)!!.title == "买酸奶" }

        // Delete buttons carry the item's title in their label, so each row's button can be found
        // by itself.
        compose.onNodeWithContentDescription("删除 取快递").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor { gone("取快递") }
        assertEquals(setOf("买酸奶", "交电费"), inbox.getInboxItems().map { it.title }.toSet())

        compose.onNodeWithText("清空").performClick()
        // After the first click two nodes read 清空, the button and the dialog's confirm; index 1
        // picks the confirm.
        compose.onAllNodesWithText("清空")[1].performClick()
        waitForText("收集箱中暂无待办事项")
        assertEquals(0, LitePal.count(InboxItem::class.java))

        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(listOf(Root), backStack.toList())
    }

    @Test
    fun tagsAddEditDelete() {
        val tags = TagRepository()
        start(Root, TagsRoute)
        waitForText("No tags")
        // With no tags, the add button is the screen's only clickable node, so onNode finds
        // exactly one match.
        compose.onNode(hasClickAction()).performClick()
        compose.onNodeWithText("标签名称").performTextInput("工作")
        // Colour swatches are labelled with their hex value, and the picked value is stored as the
        // tag's color string.
        compose.onNodeWithContentDescription("颜色 #FFE53935").performClick()
        compose.onNodeWithText("保存").performClick()
        waitFor { tags.getTags().size == 1 }
        assertEquals("#FFE53935", tags.getTags().single().color)

        waitForText("工作")
        compose.onNodeWithText("工作").performClick()
        compose.onNodeWithText("标签名称").performTextReplacement("学习")
        compose.onNodeWithText("保存").performClick()
        waitFor { tags.getTags().single().name == "学习" }

        // 生活 is created in the repository rather than on the screen, so it appears there only
        // after the screen reloads.
        tags.createTag("生活")
        waitForLabel("删除 学习")
        compose.onNodeWithContentDescription("删除 学习").performClick()
        // The list reloads after the delete: the other tag shows, the deleted one is gone.
        waitForText("生活")
        waitFor { gone("学习") }
        assertEquals(listOf("生活"), tags.getTags().map { it.name })
    }
}
