/*
 * Holds one offer's price, type and version, and is active by default.
 */
package com.norretec.bingwaspeedstarhub

data class HubOffer(
    val id: Long,
    val name: String,
    val safaricomPrice: Int,
    val type: String,
    val version: Int = 1,
    val active: Boolean = true
)
