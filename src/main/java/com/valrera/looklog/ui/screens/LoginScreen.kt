/*
 * Provides the login, registration and password-reset pages, all drawn by one private form that
 * holds the email, password, loading flag and last server response. Each page passes the form a
 * suspend submit function that calls the account view model. Login and register also run signedIn
 * when the response reports success; it shows a toast, syncs membership and pops the account pages
 * off the back stack. Otherwise the reply's message is shown under the fields.
 */
package com.valrera.looklog.ui.screens

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.api.ApiResponse
import com.valrera.looklog.viewmodels.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 登录：成功后会员信息按账号同步，并离开登录/注册页面。
 */
@Composable
fun LoginScreen(navController: NavController, context: Context = LocalContext.current) {
    // remember asks the provider only once per entry into composition, so recompositions reuse the
    // same view model.
    val app = context.applicationContext as Application
    val accountViewModel = remember { ViewModelProvider.getAccountViewModel(app) }
    // The response is returned unchanged after the success side effects, so the form still
    // receives it. A failed login only shows the message and stays on the page.
    AccountForm(navController, "登录", withPassword = true, submit = { email, password ->
        accountViewModel.login(email, password).also { if (it.success) signedIn(navController, app, it) }
    }) {
        // These two links are passed as the form's links slot and appear below the submit button.
        TextButton(onClick = { navController.navigate("register") }) { Text("没有账号？注册") }
        TextButton(onClick = { navController.navigate("forgotPassword") }) { Text("忘记密码？") }
    }
}

/**
 * 注册：成功即登录。
 */
@Composable
fun RegisterScreen(navController: NavController, context: Context = LocalContext.current) {
    val app = context.applicationContext as Application
    val accountViewModel = remember { ViewModelProvider.getAccountViewModel(app) }
    AccountForm(navController, "注册", withPassword = true, submit = { email, password ->
        accountViewModel.register(email, password).also { if (it.success) signedIn(navController, app, it) }
    })
}

/**
 * 忘记密码：向服务器发送重置请求并显示服务器的回复。
 */
@Composable
fun ForgotPasswordScreen(navController: NavController, context: Context = LocalContext.current) {
    // No password field is shown on this form, so the password it passes is always its initial
    // empty string and is ignored.
    val accountViewModel = remember { ViewModelProvider.getAccountViewModel(context.applicationContext as Application) }
    AccountForm(navController, "找回密码", withPassword = false, buttonText = "发送重置邮件", submit = { email, _ ->
        accountViewModel.resetPassword(email)
    })
}

// Leaves the login/register pages for the page that opened them; membership is then kept under the account.
private fun signedIn(navController: NavController, app: Application, response: ApiResponse) {
    // A server message that is null or blank falls back to the fixed success text, so an empty
    // message never yields an empty toast.
    Toast.makeText(app, response.message?.ifBlank { null } ?: "登录成功", Toast.LENGTH_SHORT).show()
    // Membership sync is started as soon as login or registration succeeds, before any navigation.
    ViewModelProvider.getMembershipViewModel(app).syncMembershipWithUser()
    // popBackStack returns false when no "login" entry is on the stack. If register was opened
    // from login, both pages go at once. If register was reached without login below it, register
    // and anything above it are popped.
    if (!navController.popBackStack("login", inclusive = true)) navController.popBackStack("register", inclusive = true)
}

@Composable
private fun AccountForm(
    navController: NavController,
    title: String,
    withPassword: Boolean,
    buttonText: String = title,
    submit: suspend (String, String) -> ApiResponse,
    links: @Composable ColumnScope.() -> Unit = {}
) {
    // All four form values live in this composition only, so leaving the page resets them.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ApiResponse?>(null) }
    val coroutineScope = rememberCoroutineScope()
    Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { BackNavigationButton(navController) }) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            if (withPassword) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Only a non-blank message is shown, coloured primary when the response reports
            // success and error otherwise. Before the first submit, result is null and nothing
            // shows.
            result?.message?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = if (result?.success == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
            // isLoading is set before the coroutine starts, which disables the button at once and
            // blocks a second submit while one is in flight. The button also needs a non-blank
            // email and, on password forms, a non-empty password; a password of only spaces
            // passes.
            Button(
                onClick = {
                    isLoading = true
                    coroutineScope.launch(Dispatchers.Main) {
                        // Launched on the main dispatcher, so the writes to result and isLoading
                        // happen on the UI thread once submit resumes.
                        result = submit(email, password)
                        isLoading = false
                    }
                },
                enabled = !isLoading && email.isNotBlank() && (!withPassword || password.isNotEmpty()),
                modifier = Modifier.fillMaxWidth()
            ) { Text(buttonText) }
            // The optional links slot draws after the button; forms without links use the default
            // empty block.
            links()
        }
    }
}
