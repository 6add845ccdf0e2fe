package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/** `{"status":"unhealthy","detail":{"is_success":false,"error_code":"xxx","message":"yyy"}}` 中的 detail */
data class HealthDetail(
    @SerializedName("is_success") val isSuccess: Boolean,
    @SerializedName("error_code") val errorCode: String,
    val message: String,
)
