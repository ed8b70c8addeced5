/*
 * Keeps the reorder screen's fixed composable lambdas as properties of one object, so every use
 * gets the same instances.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/** TodoReorderScreen's fixed pieces: the scroll hint card's (empty) content and the back button. */
object TodoReorderSlots {
    /**
     * This lambda draws nothing, so the hint card shows no body content.
     */
    val scrollHintContent: @Composable ColumnScope.() -> Unit = {}

    /**
     * The tap only calls AppNavigator.goBack. The description is the label screen readers
     * announce.
     */
    val backNavigationIcon: @Composable () -> Unit = {
        IconButton(onClick = { AppNavigator.goBack() }) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
        }
    }
}
