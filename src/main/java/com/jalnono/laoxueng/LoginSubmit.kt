/*
 * Sends the trimmed email and the password to the login endpoint and shows a toast with the
 * result. A response that carries a token saves the session through AuthSession before calling
 * onSuccess. isLoading stays true for the whole call.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loginSubmit(
    context: Context,
    onSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>
) {
    isLoading.value = true
    try {
        val response = try {
            DictionaryService.api.login(LoginRequest(email.value.trim(), password.value))
        } catch (_: Exception) {
            Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            // This early return still runs the outer finally, so the loading flag is cleared.
            return
        }
        try {
            val body = response.body()
            if (response.isSuccessful && body?.token != null) {
                // If the body has no user or username, the trimmed email is used as the username.
                val name = body.user?.username ?: email.value.trim()
                AuthSession.onLoginSuccess(context, name, body.token)
                Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                onSuccess()
            } else {
                val serverMsg = runCatching { JSONObject(response.errorBody()?.string() ?: "").optString("message") }.getOrNull() ?: ""
                // Codes other than 401 and 403 show the server's JSON "message" field. If the
                // error body is empty or is not JSON, the message falls back to the code, for
                // example 登录失败（500）.
                val msg = when (response.code()) {
                    401 -> "用户名或密码不正确"
                    403 -> "该账号是管理员账号，请使用后台登录"
                    else -> serverMsg.ifBlank { "登录失败（${response.code()}）" }
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    } finally {
        isLoading.value = false
    }
}
