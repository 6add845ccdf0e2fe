/*
 * The outcome of a download request, read from snake_case JSON keys.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class DownloadResponse(
    @SerializedName("is_success") val isSuccess: Boolean,
    @SerializedName("error_code") val errorCode: Int
)
