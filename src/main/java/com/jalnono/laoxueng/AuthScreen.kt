/*
 * Two-value enum naming the login and registration authentication screens.
 */
package com.jalnono.laoxueng

enum class AuthScreen {
    LOGIN,
    REGISTER
}
