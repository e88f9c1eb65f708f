package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The host's part for a test: the keystore stand-in registered, the HUB stand-in started and reset,
 * and, when asked, a session signed in through HubAccountRepository. Order it before an activity rule.
 */
class HubTestRule(private val signedIn: Boolean = false) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreStandIn.register()
        HubServerStandIn.start()
        HubServerStandIn.reset()
        if (signedIn) {
            runBlocking { HubAccountRepository.login(context, HubServerStandIn.EMAIL, HubServerStandIn.PASSWORD).getOrThrow() }
        }
    }

    /** Waits for work that runs on background threads, such as the queue drains. */
    fun awaitCondition(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms." }
            Thread.sleep(50)
        }
    }
}
