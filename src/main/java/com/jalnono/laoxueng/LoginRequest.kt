package com.jalnono.laoxueng

/**
 * Body of the login call; the property names are the JSON keys, email and password.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
