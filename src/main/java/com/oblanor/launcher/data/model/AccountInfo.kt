/*
 * Signed-in user state; the defaults describe a signed-out account with an empty token.
 */
package com.oblanor.launcher.data.model

data class AccountInfo(
    val username: String = "",
    val loggedIn: Boolean = false,
    val token: String = "",
)
