/*
 * Defines the fixed set of navigation destinations, each pairing a route string with a display
 * label and a Material icon. Because the class is sealed and every subtype is a nested singleton,
 * a when over NavItem can be exhaustive without an else branch.
 */
package app.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.ChecklistRtl
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

sealed class NavItem(
    val route: String,
    val label: String,
    val icon: ImageVector
) {
    /**
     * All route strings below are distinct, and ChecklistDetail reuses the Checklists icon.
     */
    object Home: NavItem("home", "首页", Icons.Filled.Home)
    object PureTodos: NavItem("pureTodo", "待办", Icons.Filled.CheckBox)
    object Checklists: NavItem("checklists", "清单", Icons.Filled.ChecklistRtl)
    object Habits: NavItem("habits", "习惯", Icons.Filled.Repeat)
    object Tags: NavItem("tags", "标签", Icons.Filled.Folder)
    object Settings: NavItem("settings", "设置", Icons.Filled.Settings)
    /**
     * Only this entry is a data object, so its toString prints just its name while the others
     * print class name and hash.
     */
    data object EditChecklist: NavItem("edit_checklist", "编辑清单", Icons.Filled.Edit)
    object ChecklistDetail: NavItem("checklist_detail", "清单详情", Icons.Filled.ChecklistRtl)
    object Privacy: NavItem("privacy", "隐私政策", Icons.Filled.PrivacyTip)
}
