package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * The property is named success, not isSuccess, so its getter does not clash with isSuccess().
 */
data class ReanalyzeResponse(
    @SerializedName("is_success") val success: Boolean? = null,
    @SerializedName("video_id") val videoId: Int? = null,
    val message: String? = null
) {
    /** A missing is_success counts as a failure. */
    fun isSuccess(): Boolean = success == true
}
