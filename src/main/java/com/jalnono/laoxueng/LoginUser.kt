/*
 * Login user's optional id and username, both null by default.
 */
package com.jalnono.laoxueng

data class LoginUser(
    val id: Int? = null,
    val username: String? = null
)
