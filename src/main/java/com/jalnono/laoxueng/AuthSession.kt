/*
 * Keeps the token and username as Compose state, so composables that read them recompose when they
 * change. Until restore runs, both fields stay null even if preferences already hold a session.
 * onLoginSuccess saves both values and logout wipes them, each updating preferences and state
 * together.
 */
package com.jalnono.laoxueng

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 登录会话持久化：token/username 保存到 SharedPreferences，并可从中恢复。
 */
object AuthSession {
    private const val PREFS_NAME = "auth_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"

    var token: String? by mutableStateOf(null)
        private set
    var username: String? by mutableStateOf(null)
        private set

    /**
     * A blank token, whether empty or whitespace only, counts as logged out, just like null.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    fun restore(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        token = prefs.getString(KEY_TOKEN, null)
        username = prefs.getString(KEY_USERNAME, null)
    }

    /**
     * apply() writes to disk in the background, while the in-memory state below is set at once.
     */
    fun onLoginSuccess(context: Context, username: String, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .apply()
        this.token = token
        this.username = username
    }

    fun logout(context: Context) {
        // clear() removes every key in this preferences file, not only the token and username.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        token = null
        username = null
    }
}
