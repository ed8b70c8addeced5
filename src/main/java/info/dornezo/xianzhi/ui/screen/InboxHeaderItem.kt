/*
 * Draws the inbox title row inside a lazy list item. Tapping the title calls AppNavigator.navigate
 * with InboxRoute. A clear button appears only while the list read through getInboxList is
 * non-empty. Tapping that button passes true for clearDialogShown to setClearDialogShown. The row
 * only raises that flag; no inbox items are cleared in this class. Because the list is read inside
 * the composable, the button's presence follows each recomposition.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import info.dornezo.xianzhi.data.model.InboxItem
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.InboxRoute

/**
 * 收集箱标题项目组件
 */
internal class InboxHeaderItem(
    private val inboxList: State<List<InboxItem>>,
    private val clearDialogShown: MutableState<Boolean>
) {
    /**
     * Only raises the dialog flag through setClearDialogShown; it does not clear any inbox items
     * itself.
     */
    private fun showClearDialog(dialogShown: MutableState<Boolean>) {
        setClearDialogShown(dialogShown, true)
    }

    @Composable
    fun InboxHeader(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        with(scope) {
            // When the list is empty and the button is left out, the weighted title takes up the
            // whole row width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) makes the title fill the free width, which pushes the clear button to
                // the end of the row. A tap on the title opens the inbox screen.
                Text(
                    "收集箱",
                    modifier = Modifier
                        .clickable { AppNavigator.navigate(InboxRoute) }
                        .padding(top = 24.dp, bottom = 16.dp)
                        .weight(1f),
                    style = MaterialTheme.typography.titleLarge
                )
                // 只有当列表非空时才显示清空按钮
                if (getInboxList(inboxList).isNotEmpty()) {
                    // The button's label is clearInboxButtonContent, shared from
                    // HomeScreenSingletons rather than built here.
                    TextButton(
                        onClick = { showClearDialog(clearDialogShown) },
                        content = HomeScreenSingletons.clearInboxButtonContent
                    )
                }
            }
        }
    }
}
