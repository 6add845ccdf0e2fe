/*
 * Sends the trimmed email and the password to the register endpoint and shows a toast with the
 * result. On success it calls onSuccess without saving a session. isLoading is reset in finally,
 * which also runs on the early return after a network failure.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun registerSubmit(
    context: Context,
    onSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>
) {
    isLoading.value = true
    try {
        val response = try {
            DictionaryService.api.register(RegisterRequest(email.value.trim(), password.value))
        } catch (_: Exception) {
            Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            if (response.isSuccessful) {
                Toast.makeText(context, "注册成功，请登录", Toast.LENGTH_SHORT).show()
                onSuccess()
            } else {
                // An empty or non-JSON error body gives a blank message, which falls back to the
                // status code, for example 注册失败（422）.
                val msg = runCatching { JSONObject(response.errorBody()?.string() ?: "").optString("message") }.getOrNull() ?: ""
                Toast.makeText(context, msg.ifBlank { "注册失败（${response.code()}）" }, Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    } finally {
        isLoading.value = false
    }
}
