// Stand-in for the HUB server (HubApiClient's base URL), which cannot be had here.
// SKELETON: the public surface below is the contract the tests and the start use; bodies to follow.
package com.norretec.bingwaspeedstarhub

object HubServerStandIn {
    const val EMAIL = "owner@speedstar.test"
    const val PASSWORD = "hub-secret-1"
    const val USERNAME = "hubowner"

    /** Starts the server once per JVM on 127.0.0.1 and points the setting hub.api.url at it. */
    fun start(): String = TODO()

    /** Forgets all state but the account and the seeded offers; the subscription is inactive again. */
    fun reset(): Unit = TODO()

    /** Only a test's own call makes the subscription active. */
    fun activateSubscription(plan: String = "monthly"): Unit = TODO()

    /** Lets an active subscription lapse. */
    fun lapseSubscription(): Unit = TODO()

    /** Every token issued so far is refused (401) from now on. */
    fun revokeTokens(): Unit = TODO()

    fun transactions(): List<HubTransactionItem> = TODO()
    fun pendingJobs(): List<HubPendingItem> = TODO()
    fun messages(): List<HubForwardMessageItem> = TODO()
}
