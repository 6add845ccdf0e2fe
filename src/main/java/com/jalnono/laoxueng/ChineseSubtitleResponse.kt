/*
 * Holds the server's reply to a Chinese subtitle request for a YouTube video; Gson maps the
 * snake_case JSON keys onto these fields, and the subtitle fields may be null.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class ChineseSubtitleResponse(
    @SerializedName("is_success") val isSuccess: Boolean,
    @SerializedName("youtube_url") val youtubeUrl: String,
    @SerializedName("video_id") val videoId: Int,
    @SerializedName("subtitle_filename") val subtitleFilename: String?,
    @SerializedName("subtitle_cos_key") val subtitleCosKey: String?,
    @SerializedName("subtitle_url") val subtitleUrl: String?
)
