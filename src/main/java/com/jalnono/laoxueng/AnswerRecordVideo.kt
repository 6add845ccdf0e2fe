/*
 * Carries the video an answer record came from: its id, two titles and a thumbnail URL.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class AnswerRecordVideo(
    val id: Int? = null,
    @SerializedName("en_title") val enTitle: String? = null,
    @SerializedName("zh_title") val zhTitle: String? = null,
    @SerializedName("thumb_url") val thumbUrl: String? = null
)
