/*
 * Provides two small building blocks shared by the screens: a top bar whose arrow pops the back
 * stack through AppNavigator, and a section heading in the primary colour.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/** The top bar of a pushed screen: its title and a back arrow that pops it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String) {
    // TopAppBar is experimental in Material 3, so this function needs the ExperimentalMaterial3Api
    // opt-in.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = { AppNavigator.goBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    )
}

/** A section heading inside a screen's list. */
@Composable
fun SectionTitle(text: String) {
    // Padded 16dp at the start and top and 4dp below, so the heading sits close to the items it
    // heads.
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}
