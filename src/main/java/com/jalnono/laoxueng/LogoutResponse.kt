/*
 * Logout reply carrying an optional message, null when absent.
 */
package com.jalnono.laoxueng

data class LogoutResponse(
    val message: String? = null
)
