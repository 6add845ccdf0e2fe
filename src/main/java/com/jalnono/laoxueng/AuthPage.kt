package com.jalnono.laoxueng

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val PageBg = Color(0xFFEEF2F6)

private val Ink = Color(0xFF16233A)

private val Primary = Color(0xFF1F5673)

/** 登录 / 注册页：MainViewModel.authScreen 不为空时覆盖主界面。 */
@Composable
fun AuthPage(screen: AuthScreen, onScreenChange: (AuthScreen) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across the switch between the two modes, so a fresh registration can log in at once.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val isLogin = screen == AuthScreen.LOGIN

    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().background(PageBg).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (isLogin) "账号登录" else "注册账号", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("邮箱") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                scope.launch {
                    if (isLogin) loginSubmit(context, onBack, isLoading, email, password)
                    else registerSubmit(context, { onScreenChange(AuthScreen.LOGIN) }, isLoading, email, password)
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Primary)
        ) {
            Text(if (isLoading.value) "请稍候..." else if (isLogin) "登录" else "注册", color = Color.White)
        }
        TextButton(onClick = { onScreenChange(if (isLogin) AuthScreen.REGISTER else AuthScreen.LOGIN) }) {
            Text(if (isLogin) "没有账号？去注册" else "已有账号？去登录")
        }
        TextButton(onClick = onBack) { Text("返回") }
    }
}
