package com.norretec.bingwaspeedstarhub

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class NetworkRetryTest {
    @get:Rule
    val hub = HubTestRule(signedIn = true)

    @Test
    fun queuedTransactionReachesHubWhenValidatedInternetReturnsAfterLoss() {
        val context = hub.context
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Online at the start, so only a loss lets validated internet count as returning.
        shadowOf(manager).setNetworkCapabilities(network, validated)
        // The monitor registers once per process, while the shadow drops callbacks between tests:
        // its flag is cleared so the start below registers the callback that this test drives.
        (HubNetworkMonitor::class.java.getDeclaredField("registered").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)

        ActivityScenario.launch(MainActivity::class.java).use {
            val callback = shadowOf(manager).networkCallbacks.single()

            // Unpaid, the HUB refuses the SMS's transaction and it stays queued.
            hub.receiveSmsWhileUnpaid("QLK4ABC123 Confirmed. Ksh1,250.00 received from 254712345678 JANE WANJIRU.")
            assertEquals("QLK4ABC123", HubIncomingQueueStorage.first(context)?.transactionId)

            HubServerStandIn.activateSubscription()
            callback.onLost(network)
            callback.onCapabilitiesChanged(network, validated)
            hub.awaitCondition { HubIncomingQueueStorage.first(context) == null }
            assertEquals("QLK4ABC123", HubServerStandIn.transactions().single().externalTransactionId)
        }
    }
}
