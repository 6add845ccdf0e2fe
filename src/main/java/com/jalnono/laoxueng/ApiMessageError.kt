/*
 * Holds an error body with optional error and message strings.
 */
package com.jalnono.laoxueng

data class ApiMessageError(
    val error: String? = null,
    val message: String? = null
)
