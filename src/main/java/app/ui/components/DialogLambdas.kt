/*
 * The edit and tag dialogs pass these objects as their label and button-content parameters, so
 * every dialog shows the same texts from a single set of lambda instances.
 */
package app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The edit dialogs' field labels and button texts, made once. */
object DialogLambdas {
    val titleLabel: @Composable () -> Unit = { Text("标题") }
    val descriptionLabel: @Composable () -> Unit = { Text("描述（可选）") }
    val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }
    val confirmButtonContent: @Composable RowScope.() -> Unit = { Text("保存") }
}
