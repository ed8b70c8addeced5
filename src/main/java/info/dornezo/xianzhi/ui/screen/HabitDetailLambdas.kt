/*
 * Holds the fixed composable pieces of the habit detail screen as vals of a singleton, so each
 * lambda is created once and the same instance is passed on every recomposition. The back button
 * pops through AppNavigator, and the rest only render text or icons. The LazyItemScope lambdas
 * have the shape of lazy list item contents and can be passed to it directly. All headings and
 * hints go through two private helpers, so they share one style.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/** HabitDetailScreen's fixed slot contents: back button, menu entries, list headers and empty texts. */
object HabitDetailLambdas {
    /**
     * The one piece here with behaviour: pressing it pops the current screen.
     */
    val navigationIcon: @Composable () -> Unit = {
        IconButton(onClick = { AppNavigator.goBack() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
    val moreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
    val editMenuText: @Composable () -> Unit = { Text("编辑") }
    /**
     * The menu icons pass a null content description, and the entry's words come from the matching
     * text lambda.
     */
    val editMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }
    val deleteMenuText: @Composable () -> Unit = { Text("删除") }
    val deleteMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }

    val afterHeaderItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
    val emptyTodosItem: @Composable LazyItemScope.() -> Unit = { Hint("暂无子项") }
    val todosHeaderItem: @Composable LazyItemScope.() -> Unit = { Header("子项") }
    val todosSubheaderItem: @Composable LazyItemScope.() -> Unit = { Hint("勾选今天完成的子项") }
    val simpleHabitItem: @Composable LazyItemScope.() -> Unit = { Hint("单次打卡：在习惯列表点击卡片即可打卡") }
    val historyHeaderItem: @Composable LazyItemScope.() -> Unit = { Header("打卡记录", Modifier.padding(top = 16.dp)) }
    val historySubheaderItem: @Composable LazyItemScope.() -> Unit = { Hint("最近的日期在前") }
    val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = { Hint("暂无打卡记录") }

    /**
     * Renders a title in titleMedium, and callers may add padding, as the history header does with
     * 16dp on top.
     */
    @Composable
    private fun Header(text: String, modifier: Modifier = Modifier) {
        Text(text, modifier = modifier, style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Renders secondary text in the small body style and the onSurfaceVariant colour, with 4dp
     * vertical padding, for subheaders and empty states alike.
     */
    @Composable
    private fun Hint(text: String) {
        Text(
            text,
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
