/*
 * Signs in either with an email and a sent code or with an account and password, both through
 * AuthViewModel, whose loading, message and success flows drive the form. The tab row only
 * switches which fields show, because all four field values live in remembered state at once. When
 * success turns true, a dialog asks how local and cloud data should be combined. The chosen
 * strategy function runs in a coroutine from the screen's scope, and only after it finishes is
 * success cleared and the screen popped. CodeRow is shared with registration.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.ui.navigation.AppNavigator
import info.dornezo.xianzhi.ui.navigation.RegisterRoute
import info.dornezo.xianzhi.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/** 登录：邮箱验证码或账号密码；成功后选择本地与云端数据的合并方式，然后返回。 */
@Composable
fun LoginScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: AuthViewModel = viewModel()
    val loading by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val success by viewModel.success.collectAsState()
    // False shows the email-and-code form and true the account-and-password form. Text typed in
    // the hidden form is kept when switching.
    var byPassword by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Scaffold(topBar = { BackTopBar("登录") }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tab 0 is code login and tab 1 is password login, matching byPassword.
            TabRow(selectedTabIndex = if (byPassword) 1 else 0) {
                Tab(selected = !byPassword, onClick = { byPassword = false }, text = { Text("验证码登录") })
                Tab(selected = byPassword, onClick = { byPassword = true }, text = { Text("密码登录") })
            }
            if (byPassword) {
                OutlinedTextField(account, { account = it }, label = { Text("账号") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    password, { password = it }, label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
                )
            } else {
                OutlinedTextField(email, { email = it }, label = { Text("邮箱") }, modifier = Modifier.fillMaxWidth())
                CodeRow(code, { code = it }, viewModel, email)
            }
            // Only the fields of the visible form are sent, and the button is disabled while a
            // request is loading.
            Button(
                onClick = { if (byPassword) viewModel.loginByAccount(account, password) else viewModel.loginByEmail(email, code) },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("登录") }
            TextButton(onClick = { AppNavigator.navigate(RegisterRoute) }) { Text("没有账号？去注册") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }

    if (success) {
        // Each choice starts the first sync with its strategy, then leaves the screen.
        val choose: (suspend (android.content.Context) -> Unit) -> Unit = { strategy ->
            scope.launch {
                // The suspend call finishes before success is cleared, so the dialog stays open
                // while the sync runs.
                strategy(context)
                viewModel.clearSuccess()
                AppNavigator.goBack()
            }
        }
        // The dismiss handler does nothing, so the dialog stays until one of the three choices is
        // made.
        XianzhiDialog(onDismissRequest = {}, title = "同步数据") {
            Text("如何处理本地数据与云端数据？")
            // Each choice passes a function reference with the suspend (Context) -> Unit shape
            // that choose expects.
            TextButton(onClick = { choose(::loginMergeSync) }) { Text("合并") }
            TextButton(onClick = { choose(::loginLocalWinsSync) }) { Text("以本地为准") }
            TextButton(onClick = { choose(::loginServerWinsSync) }) { Text("以云端为准") }
        }
    }
}

/** The code field with its send button, which shows AuthViewModel's 60-second countdown. */
@Composable
fun CodeRow(code: String, onCodeChange: (String) -> Unit, viewModel: AuthViewModel, email: String) {
    // The send button is enabled only when countdown is 0 and nothing is loading. For example, at
    // 42 it reads 42秒 and stays disabled until the count reaches 0.
    val countdown by viewModel.countdown.collectAsState()
    val loading by viewModel.loading.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(code, onCodeChange, label = { Text("验证码") }, modifier = Modifier.weight(1f))
        OutlinedButton(
            onClick = { viewModel.sendCode(email) },
            enabled = countdown == 0 && !loading,
            modifier = Modifier.padding(start = 8.dp).width(120.dp),
        ) { Text(if (countdown > 0) "${countdown}秒" else "发送验证码") }
    }
}
