package com.jalnono.laoxueng

/**
 * 接口返回的健康状态。
 * 例如：`{"status":"unhealthy","detail":{"is_success":false,"error_code":"...","message":"..."}}`
 */
data class HealthResponse(
    val status: String? = null,
    val message: String? = null,
    val detail: HealthDetail? = null,
)
