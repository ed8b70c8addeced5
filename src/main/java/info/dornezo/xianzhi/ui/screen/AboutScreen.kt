/*
 * Shows the app's name from resources and its installed version name, centred in a column under a
 * back top bar.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.R

/** 关于：应用名称和版本。 */
@Composable
fun AboutScreen() {
    val context = LocalContext.current
    // The version is read from PackageManager once and remembered instead of on every
    // recomposition; a null versionName shows as nothing after the label.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    Scaffold(topBar = { BackTopBar("关于") }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // app_name comes from string resources, so it follows the device locale like other
            // resources.
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Text("版本 $version", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
