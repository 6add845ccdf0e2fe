/*
 * Ends the session by notifying the server only when a non-blank token exists and ignoring any
 * error from that call, then clears local state whatever happens.
 */
package com.jalnono.laoxueng

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun userPageLogout(
    context: Context,
    profile: MutableState<MyuserResponse?>,
    loggingOut: MutableState<Boolean>
) {
    val token = AuthSession.token
    try {
        if (!token.isNullOrBlank()) {
            DictionaryService.api.logout("Bearer $token")
        }
    } catch (_: Exception) {
    } finally {
        // The finally block runs these steps even when the network call throws.
        AuthSession.logout(context)
        profile.value = null
        loggingOut.value = false
    }
}
