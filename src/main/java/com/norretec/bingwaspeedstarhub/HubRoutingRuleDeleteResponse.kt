/*
 * A success flag plus a message that defaults to an empty string when not passed.
 */
package com.norretec.bingwaspeedstarhub

data class HubRoutingRuleDeleteResponse(
    val success: Boolean,
    val message: String = ""
)
