/*
 * User account record whose role, creation time and last login have defaults.
 */
package com.norretec.bingwaspeedstarhub

data class HubUserAccount(
    val id: Long,
    val username: String,
    val email: String,
    val role: String = "USER",
    val createdAt: String = "",
    val lastLoginAt: String? = null,
)
