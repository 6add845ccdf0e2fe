/*
 * Holds one video entry as Gson maps it from snake_case JSON keys: media, subtitle and thumbnail
 * URLs, English and Chinese titles, and level data.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Only id, videoUrl, enTitle and zhTitle are declared non-nullable, so callers read them without
 * null checks; every other URL and level field is nullable.
 */
data class VideoItem(
    val id: Int,
    @SerializedName("video_url") val videoUrl: String,
    @SerializedName("audio_url") val audioUrl: String?,
    @SerializedName("youtube_url") val youtubeUrl: String?,
    @SerializedName("subtitle_url") val subtitleUrl: String?,
    @SerializedName("json_subtitle_url") val jsonSubtitleUrl: String?,
    @SerializedName("zh_subtitle_url") val zhSubtitleUrl: String?,
    @SerializedName("zh_json_subtitle_url") val zhJsonSubtitleUrl: String? = null,
    @SerializedName("try_zh_subtitle_url") val tryZhSubtitleCount: Int = 0,
    @SerializedName("en_title") val enTitle: String,
    @SerializedName("zh_title") val zhTitle: String,
    @SerializedName("thumb_url") val thumbUrl: String?,
    val level: String?,
    @SerializedName("eng_level_id") val engLevelId: Int? = null,
    @SerializedName("eng_level_name") val engLevelName: String? = null
)
