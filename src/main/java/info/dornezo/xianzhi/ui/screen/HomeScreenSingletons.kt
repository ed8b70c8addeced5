/*
 * Defines the home screen's fixed UI pieces (title bar, FAB icon, section headers, the empty-inbox
 * card, button labels and small action buttons) as composable lambdas held in a singleton object.
 * Each lambda's receiver type decides where it can be passed: LazyItemScope lambdas go into lazy
 * list item slots, ColumnScope lambdas into Card or Column content, and RowScope lambdas into
 * button or Row content. Several properties delegate to private composables at the end of the
 * file, and emptyInboxCardContent nests emptyInboxMessageContent as its card body. No mutable
 * state is kept; text is fixed and colors and typography are read from MaterialTheme during
 * composition.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each property is initialized once, when the object is first accessed, so every read of a
 * property returns the same lambda instance rather than a new one.
 */
object HomeScreenSingletons {

    /**
     * 首页标题栏
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val homeTitleBarContent: @Composable () -> Unit = {
        TopAppBar(title = { Text("首页") })
    }
    
    /**
     * 新建清单按钮图标
     */
    val newChecklistFabIcon: @Composable () -> Unit = { HomeNewChecklistFabIcon() }
    
    /**
     * 首页底部空白占位符
     */
    val footerContent: @Composable () -> Unit = { HomeFooterContent() }
    
    /**
     * 占位内容
     */
    val spacerContent: @Composable () -> Unit = {
        Spacer(modifier = Modifier.fillMaxWidth())
    }
    
    /**
     * 列表标题 ("进行中的清单")
     */
    val ongoingListHeaderContent: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Horizontal padding is zero, so the header starts at the row's edge, while the 16dp
            // vertical padding sets it apart from the list items around it.
            Text(
                text = "进行中的清单",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp)
            )
        }
    }
    
    /**
     * 收集箱文本（用于卡片标题）
     */
    val inboxColumnContent: @Composable ColumnScope.() -> Unit = { HomeInboxColumnContent() }
    
    /**
     * 无进行中清单提示
     */
    val noOngoingChecklistContent: @Composable LazyItemScope.() -> Unit = { HomeNoOngoingChecklistText() }
    
    /**
     * 清空收集箱文本（用于按钮）
     */
    val clearInboxButtonContent: @Composable RowScope.() -> Unit = {
        Text("清空收集箱")
    }
    
    /**
     * 空收集箱消息（用于收集箱卡片内容）
     */
    val emptyInboxMessageContent: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The surrounding Box fills the card's width, centers this message and adds 32dp
            // padding on every side, so the empty card keeps a visible height even with a single
            // line of text.
            Text(
                text = "收集箱中暂无待办事项",
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
    
    /**
     * 收集箱卡片（包含空收集箱消息）
     */
    val emptyInboxCardContent: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            content = emptyInboxMessageContent
        )
    }
    
    /**
     * 列表区标题
     */
    val listSectionHeaderContent: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "选择清单",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
            )
            // As the last child, the weighted spacer takes all width left after the title, so
            // SpaceBetween has no free space to distribute and the title stays at the start.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
    
    /**
     * 取消按钮文本
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    
    /**
     * 删除按钮内容（包含 Icon 和 Text）
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The icon and the label both use the theme's error color, and spacedBy places 4dp
            // between them.
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "删除",
                tint = MaterialTheme.colorScheme.error
            )
            Text("删除图层", color = MaterialTheme.colorScheme.error)
        }
    }
    
    /**
     * 列表操作栏内容（包含两个按钮）
     */
    val listActionRowContent: @Composable RowScope.() -> Unit = {
        HomeListActionButton {
            // This first button keeps HomeListActionButton's default primaryContainer color, while
            // the second overrides it with a fixed blue and tints its icon white.
            HomeListActionButtonContent()
        }
        HomeListActionButton(
            containerColor = Color.Blue
        ) {
            Icon(Icons.Default.Add, contentDescription = "添加待办事项", tint = Color.White)
        }
    }
    
    /**
     * 清空按钮文本
     */
    val clearButtonContent: @Composable RowScope.() -> Unit = {
        Text("清空")
    }
}

/** The home FAB's icon. */
@Composable
private fun HomeNewChecklistFabIcon() {
    Icon(Icons.Default.Add, contentDescription = "新建清单")
}

@Composable
private fun HomeFooterContent() {
    Spacer(modifier = Modifier.height(80.dp))
}

@Composable
private fun HomeInboxColumnContent() {
    Text("收集箱", style = MaterialTheme.typography.titleMedium)
}

/** Shown in place of the preview while no checklist is in progress. */
@Composable
private fun HomeNoOngoingChecklistText() {
    // Uses bodyMedium type in the onSurfaceVariant color, with 8dp of vertical padding around the
    // text.
    Text(
        text = "暂无进行中的清单",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * Wraps SmallFloatingActionButton. When a caller leaves containerColor out, the default is read
 * from the theme's primaryContainer at that call.
 */
@Composable
private fun HomeListActionButton(
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    content: @Composable () -> Unit
) {
    // The content lambda is passed through unchanged and composed inside the small floating action
    // button.
    SmallFloatingActionButton(onClick = {}, containerColor = containerColor, content = content)
}

/**
 * The icon drawn by the first button of listActionRowContent.
 */
@Composable
private fun HomeListActionButtonContent() {
    Icon(Icons.Default.Delete, contentDescription = "删除")
}
