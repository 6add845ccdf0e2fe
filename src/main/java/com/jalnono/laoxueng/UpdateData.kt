package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * 更新数据
 */
data class UpdateData(
    @SerializedName("hasUpdate")
    val hasUpdate: Boolean,
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean = false,
    @SerializedName("latestVersionCode")
    val latestVersionCode: Int = 0,
    @SerializedName("latestVersionName")
    val latestVersionName: String? = null,
    val apk: ApkInfo? = null,
    val changelog: List<String>? = null
)
