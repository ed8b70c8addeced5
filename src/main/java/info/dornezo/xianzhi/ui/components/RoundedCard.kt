/*
 * Wraps a Material3 Card with a rounded shape and the theme's surfaceContainer colour, and passes
 * modifier and content straight through; callers that leave out cornerRadius all get 16 dp
 * corners.
 */
package info.dornezo.xianzhi.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's plain rounded surface card. */
@Composable
fun RoundedCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The container colour is read from MaterialTheme at composition, so the card follows a theme
    // change.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        content = content
    )
}
