/*
 * Keeps the habit list screen's back-arrow and add icons in private vals and exposes them through
 * getters, so each call returns the same lambda instance.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** HabitsScreen's fixed slot contents: the back arrow and the add icon. */
object HabitsScreenLambdas {
    private val navigationIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
    private val fabIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "新建习惯") }

    /**
     * Only the icon is returned, with no click handler, so any navigation comes from whatever
     * wraps it.
     */
    fun navigationIconContent(): @Composable () -> Unit = navigationIcon

    fun fabContent(): @Composable () -> Unit = fabIcon
}
