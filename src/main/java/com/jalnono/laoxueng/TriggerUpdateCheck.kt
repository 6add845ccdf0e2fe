/*
 * Asks the update API whether a newer version exists. Automatic checks are throttled by a
 * timestamp in prefs. Results reach the user only on manual checks, or when an update is available
 * and shouldShowPrompt allows it.
 */
package com.jalnono.laoxueng

internal suspend fun MainViewModel.triggerUpdateCheck(isManual: Boolean) {
    try {
        val now = System.currentTimeMillis()
        val oneDayInMillis = 24 * 60 * 60 * 1000L

        // Automatic checks run at most once a day.
        if (!isManual) {
            val lastCheckTime = getPrefs().getLong("last_update_check", 0L)
            // With the default 0L, the first automatic check always proceeds, since now is far
            // more than 86,400,000 ms past zero.
            if (now - lastCheckTime < oneDayInMillis) {
                return
            }
        }

        val response = DictionaryService.api.checkUpdate(
            appId = "laoxueng",
            versionCode = getVersionCode(),
            channel = "release"
        )

        // Saved only when checkUpdate returns without throwing, so a failed request lets the next
        // automatic call retry; it is saved even when code is non-zero.
        getPrefs().edit().putLong("last_update_check", now).apply()

        if (response.code == 0 && response.data.hasUpdate) {
            if (isManual || shouldShowPrompt()) {
                setUpdateInfo(response.data)
            }
        } else {
            if (isManual) {
                toast(if (response.code == 0) "当前已是最新版本" else "检查更新失败: ${response.message}")
            }
        }
    } catch (e: Exception) {
        // Errors from automatic checks are swallowed silently.
        if (isManual) {
            toast("检查更新失败: ${e.message}")
        }
    }
}
