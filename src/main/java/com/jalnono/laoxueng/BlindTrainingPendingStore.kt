/*
 * Remembers one pending segment id, tagged with an owner key taken from AuthSession, so only the
 * account that saved it can read it back. save writes the id and the owner together, and get
 * checks the owner before it returns the id.
 */
package com.jalnono.laoxueng

import android.content.Context

object BlindTrainingPendingStore {
    private const val PREFS_NAME = "blind_training_pending"
    private const val KEY_SEGMENT_ID = "segment_id"
    private const val KEY_OWNER = "owner"

    /**
     * The username is used first, as "u:" plus the name. Otherwise the last 24 characters of the
     * token follow "t:". The result is null when both are blank or missing, which makes save do
     * nothing and get return null.
     */
    private fun ownerKey(): String? {
        val uname = AuthSession.username?.takeIf { it.isNotBlank() }
        if (uname != null) return "u:$uname"
        val tok = AuthSession.token?.takeIf { it.isNotBlank() } ?: return null
        return "t:" + tok.takeLast(24)
    }

    fun save(context: Context, segmentId: Int) {
        val owner = ownerKey() ?: return
        // Ids of zero or less are never stored, so get's -1 default reads as absent.
        if (segmentId <= 0) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SEGMENT_ID, segmentId)
            .putString(KEY_OWNER, owner)
            .apply()
    }

    fun get(context: Context): Int? {
        val owner = ownerKey() ?: return null
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedOwner = prefs.getString(KEY_OWNER, null)
        // A record saved under another account, or no record at all, yields null.
        if (savedOwner != owner) return null
        val id = prefs.getInt(KEY_SEGMENT_ID, -1)
        return if (id > 0) id else null
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /** 清除当前登录账号的待续记录；无法识别账号时全部清除 */
    fun clearForCurrentUser(context: Context) {
        val owner = ownerKey() ?: run {
            clear(context)
            return
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_OWNER, null) == owner) {
            prefs.edit().clear().apply()
        }
    }
}
