package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.ui.components.ChecklistItem
import info.dornezo.xianzhi.data.model.Checklist
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.ChecklistDetailRoute

class ChecklistItemContent(private val items: List<Checklist>, private val navController: AppNavigator) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must be within items or this throws. The click handler captures this
        // checklist, so id 7 opens the detail route of checklist 7.
        val checklist = items[index]
        ChecklistItem(
            checklist = checklist,
            onClick = {
                navController.navigate(ChecklistDetailRoute(checklist.id))
            }
        )
    }

    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, idx: Int) {
        with(scope) {
            ChecklistListItem(checklist = items[idx], navController = navController)
        }
    }
}

/**
 * 检查清单项目内容组件: one checklist row that opens the checklist's detail screen.
 */
@Composable
fun LazyItemScope.ChecklistListItem(checklist: Checklist, navController: AppNavigator) {
    // remember is keyed on navController and checklist, so the click action is rebuilt when
    // either changes and never opens a stale item.
    ChecklistItem(
        checklist = checklist,
        onClick = remember(navController, checklist) { ChecklistClickAction(navController, checklist) }
    )
}
