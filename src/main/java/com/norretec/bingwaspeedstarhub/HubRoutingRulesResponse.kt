/*
 * A success flag with the rule list, which defaults to empty when not passed.
 */
package com.norretec.bingwaspeedstarhub

data class HubRoutingRulesResponse(
    val success: Boolean,
    val rules: List<HubRoutingRule> = emptyList()
)
