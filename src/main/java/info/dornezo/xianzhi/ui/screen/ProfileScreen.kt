/*
 * Shows the account state from AuthViewModel: with a user signed in, the name, the email and two
 * actions, otherwise a link to login. Two remembered flags open the logout and delete-account
 * dialogs. Every choice in them clears its flag before calling the view model, so the dialog
 * closes at once. The logout dialog lets the user keep or remove the data on the device, and
 * deletion goes through a danger-styled confirmation. The view model's message, if any, shows
 * below the buttons in either state.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.ui.components.ConfirmDialog
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.LoginRoute
import info.dornezo.xianzhi.ui.viewmodel.AuthViewModel

/** 账号：已登录时显示用户、退出登录、注销账号；未登录时去登录。 */
@Composable
fun ProfileScreen() {
    val viewModel: AuthViewModel = viewModel()
    val loggedIn by viewModel.loggedIn.collectAsState()
    val user by viewModel.user.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    var showLogout by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    Scaffold(topBar = { BackTopBar("账号") }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (loggedIn) {
                // A null user renders as empty lines instead of hiding them.
                Text(user?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall)
                Text(user?.email.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                // Both account actions are disabled while a request is loading, so neither dialog
                // can be opened mid-request.
                Button(onClick = { showLogout = true }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
                OutlinedButton(onClick = { showDelete = true }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                    Text("注销账号", color = MaterialTheme.colorScheme.error)
                }
            } else {
                Text("未登录", style = MaterialTheme.typography.headlineSmall)
                Button(onClick = { AppNavigator.navigate(LoginRoute) }, modifier = Modifier.fillMaxWidth()) { Text("登录") }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }

    if (showLogout) {
        XianzhiDialog(onDismissRequest = { showLogout = false }, title = "退出登录") {
            Text("是否保留本机上的数据？")
            // Both logout choices call the same method and differ only in deleteLocalData.
            TextButton(onClick = { showLogout = false; viewModel.logout(deleteLocalData = false) }) { Text("保留本地数据") }
            TextButton(onClick = { showLogout = false; viewModel.logout(deleteLocalData = true) }) {
                Text("删除本地数据", color = MaterialTheme.colorScheme.error)
            }
            // Cancel, like dismissing, only closes the dialog and calls nothing.
            TextButton(onClick = { showLogout = false }) { Text("取消") }
        }
    }
    if (showDelete) {
        // Confirming closes the dialog and calls deleteAccount, while dismissing only closes it.
        ConfirmDialog(
            onDismissRequest = { showDelete = false },
            title = "注销账号",
            text = "注销后账号和云端数据将被删除，且无法恢复。",
            confirmText = "注销",
            isDanger = true,
            onConfirm = { showDelete = false; viewModel.deleteAccount() },
        )
    }
}
