/*
 * Holds the id and username from a registration reply, both nullable and null by default.
 */
package com.jalnono.laoxueng

data class RegisterResponse(
    val id: Int? = null,
    val username: String? = null
)
