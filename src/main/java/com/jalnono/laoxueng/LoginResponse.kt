/*
 * Login reply holding an optional user and token, both null by default.
 */
package com.jalnono.laoxueng

data class LoginResponse(
    val user: LoginUser? = null,
    val token: String? = null
)
