/*
 * Holds a login outcome and message, with an optional user account and token.
 */
package com.norretec.bingwaspeedstarhub

data class HubLoginResponse(
    val success: Boolean,
    val message: String,
    val user: HubUserAccount? = null,
    val token: String? = null
)
