/*
 * Collects an email, a nickname, a password and a code sent through CodeRow, then calls
 * AuthViewModel.register. The form stays until the view model's success flow turns true. An effect
 * keyed on that value then clears it, starts sync polling and pops two screens. No choice of how
 * to combine local and cloud data is offered here, unlike on login.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import info.dornezo.xianzhi.data.sync.SyncPoller
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.viewmodel.AuthViewModel

/** 注册：邮箱、昵称、密码和验证码；成功后回到打开登录前的页面。 */
@Composable
fun RegisterScreen() {
    val viewModel: AuthViewModel = viewModel()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val success by viewModel.success.collectAsState()
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    // Clearing success changes the key and restarts the effect, which then finds false and does
    // nothing, so the steps below run once per success.
    LaunchedEffect(success) {
        if (success) {
            viewModel.clearSuccess()
            // Signed in, as after 登录: poll, and leave both forms for the screen 登录 was opened from.
            SyncPoller.startPolling()
            // The two pops assume the register screen sits directly above the login screen; if
            // register was opened from elsewhere, the second pop goes one screen further back.
            repeat(2) { AppNavigator.goBack() }
        }
    }

    Scaffold(topBar = { BackTopBar("注册") }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(email, { email = it }, label = { Text("邮箱") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(name, { name = it }, label = { Text("昵称") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                password, { password = it }, label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
            // Sends the code to whatever is in the email field above and shows the view model's
            // shared countdown.
            CodeRow(code, { code = it }, viewModel, email)
            Button(
                onClick = { viewModel.register(email, name, password, code) },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("注册") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
