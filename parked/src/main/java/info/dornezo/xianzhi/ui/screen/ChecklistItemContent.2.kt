package info.dornezo.xianzhi.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import app.ui.components.ChecklistItem

import info.dornezo.xianzhi.data.model.Checklist

/**
 * 检查清单项目内容组件
 */
private class ChecklistItemContent(
    private val items: List<Checklist>,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        with(scope) {
            val item = items[idx]
            // remember is keyed on navController and item, so the click action is rebuilt when
            // either changes and never opens a stale item.
            ChecklistItem(
                item = item,
                onClick = remember(navController, item) { ChecklistClickAction(navController, item) }
            )
        }
    }
}
