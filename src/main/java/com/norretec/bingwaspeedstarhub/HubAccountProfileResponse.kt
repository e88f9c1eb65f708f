/*
 * Holds the account-profile reply: a success flag, a message and an optional user.
 */
package com.norretec.bingwaspeedstarhub

data class HubAccountProfileResponse(
    val success: Boolean,
    val message: String = "",
    val user: HubUserAccount? = null
)
