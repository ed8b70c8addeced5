/*
 * Draws a done icon whose content description depends on whether isEdit is true or false.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class DoneIconContent(private val isEdit: Boolean) {
    @Composable
    fun IconContent() {
        Icon(Icons.Default.Done, if (isEdit) "保存" else "创建")
    }
}
