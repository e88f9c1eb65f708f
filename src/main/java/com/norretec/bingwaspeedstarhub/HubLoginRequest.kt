package com.norretec.bingwaspeedstarhub

data class HubLoginRequest(
    val email: String,
    val password: String
)
