/*
 * Wraps one page of VideoItem results together with the paging counts from the same JSON body.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class VideoListResponse(
    val data: List<VideoItem>,
    val total: Int,
    val page: Int,
    @SerializedName("per_page") val perPage: Int,
    @SerializedName("last_page") val lastPage: Int
)
