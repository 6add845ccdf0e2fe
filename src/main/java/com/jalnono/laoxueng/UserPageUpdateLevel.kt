/*
 * Changes the user's English level on the server, then fetches the profile again so the screen
 * shows the server's value. Any failure is reported by toast, and the updating flag is cleared on
 * every exit path, including the early return.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

private suspend fun userPageUpdateLevel(
    token: String,
    levelId: Int,
    context: Context,
    profile: MutableState<MyuserResponse?>,
    selectedEngLevelId: MutableState<Int?>,
    updatingLevel: MutableState<Boolean>
) {
    try {
        val updateResp = DictionaryService.api.updateMyuserProfile("Bearer $token", UpdateMyuserProfileRequest(levelId))
        if (!updateResp.isSuccessful) {
            Toast.makeText(context, "更新失败：${updateResp.code()}", Toast.LENGTH_SHORT).show()
            return
        }

        val freshResp = DictionaryService.api.getMyuser("Bearer $token")
        // If this fetch fails, the old profile stays in place, but the success toast still shows
        // because the update itself succeeded.
        if (freshResp.isSuccessful) {
            profile.value = freshResp.body()
            // Keeps the selection in step with the server value, or sets it to null when the body
            // is null.
            selectedEngLevelId.value = profile.value?.engLevelId
        }
        Toast.makeText(context, "自选英语等级已更新", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常，更新失败", Toast.LENGTH_SHORT).show()
    } finally {
        updatingLevel.value = false
    }
}
