/*
 * Builds the inbox screen's fixed composable pieces: title text, a back button that pops via
 * AppNavigator, the clear button's label, a centred empty-list message and a footer spacer. These
 * are functions rather than vals, so each call returns a new lambda.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/** InboxScreen's fixed pieces: title, back arrow, clear button text, empty text and list footer. */
object InboxScreenSingletons {
    fun topBarTitle(): @Composable () -> Unit = { Text("收集箱") }

    fun topBarNavigationIcon(): @Composable () -> Unit = {
        IconButton(onClick = { AppNavigator.goBack() }) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
        }
    }

    /**
     * The RowScope receiver matches a Material button's content slot.
     */
    fun clearButtonContent(): @Composable RowScope.() -> Unit = { Text("清空") }

    /**
     * Fills the width with 32dp of padding and centres the message inside the Box.
     */
    fun emptyListItem(): @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            Text("收集箱中暂无待办事项", style = MaterialTheme.typography.bodyLarge)
        }
    }

    /**
     * Adds 16dp of empty space after the last list item.
     */
    fun listFooterItem(): @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(16.dp)) }
}
