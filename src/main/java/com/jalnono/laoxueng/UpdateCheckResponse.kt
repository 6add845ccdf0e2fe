package com.jalnono.laoxueng

/**
 * 版本检查响应
 */
data class UpdateCheckResponse(
    val code: Int,
    val message: String,
    val data: UpdateData
)
