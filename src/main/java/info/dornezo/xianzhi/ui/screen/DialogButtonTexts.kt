/*
 * Provides fixed texts and icons as composable lambdas ready for slot parameters, so screens pass
 * them straight in as a label, placeholder, tab title, icon or button content.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The checklist editor's field texts, button texts and back icon. */
object DialogButtonTexts {
    /**
     * Each call returns a new lambda; backIcon, being a val, is one lambda shared by every user.
     */
    fun label(): @Composable () -> Unit = { Text("待办事项") }
    fun placeholder(): @Composable () -> Unit = { Text("输入后按回车添加") }
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
    /**
     * The RowScope receiver matches Material3 button content slots, so these go directly into a
     * TextButton; confirmText and confirm produce the same text.
     */
    fun allowText(): @Composable RowScope.() -> Unit = { Text("允许") }
    fun skipText(): @Composable RowScope.() -> Unit = { Text("暂不添加提醒") }
    fun declineText(): @Composable RowScope.() -> Unit = { Text("拒绝并不再询问") }
    fun confirmText(): @Composable RowScope.() -> Unit = { Text("确定") }
    fun confirm(): @Composable RowScope.() -> Unit = { Text("确定") }
}

/** The two tab labels of the checklists screen. */
object ChecklistTabLabels {
    val listTabContent: @Composable () -> Unit = { Text("清单") }
    val templateTabContent: @Composable () -> Unit = { Text("模板") }
}

/** The same two tab labels, for TabRowContent. */
object TabLabels {
    /**
     * Unlike ChecklistTabLabels, these are functions and return a fresh lambda on each call.
     */
    fun listTabTitle(): @Composable () -> Unit = { Text("清单") }
    fun templateTabTitle(): @Composable () -> Unit = { Text("模板") }
}

/** The checklists top bar's action icons. */
object AppIcons {
    /**
     * Both icons carry content descriptions for accessibility services.
     */
    fun sortMenuButtonIcon(): @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "排序") }
    fun completedDialogButtonIcon(): @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = "删除已完成清单") }
}
