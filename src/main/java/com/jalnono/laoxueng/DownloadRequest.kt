package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Serialized as {"youtube_url": url}, the body of both download calls.
 */
data class DownloadRequest(
    @SerializedName("youtube_url") val youtubeUrl: String
)
