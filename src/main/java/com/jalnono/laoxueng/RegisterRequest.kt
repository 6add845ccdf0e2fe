package com.jalnono.laoxueng

/**
 * Body of the register call; the property names are the JSON keys, email and password.
 */
data class RegisterRequest(
    val email: String,
    val password: String
)
