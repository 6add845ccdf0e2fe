package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Serialized as {"video_id": id}, the body of the reanalyze task call.
 */
data class ReanalyzeRequest(
    @SerializedName("video_id") val videoId: Int
)
