/*
 * Watches the default network and drains the incoming and forward queues when it gains internet
 * that the system has validated and HUB automation is running. start registers one callback per
 * process, then checks the current network at once so that pending work does not wait for a
 * network change. internetAvailable keeps the last state seen, so only a change from unavailable
 * to available triggers a retry.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object HubNetworkMonitor {

    private const val TAG = "HubNetworkMonitor"

    /**
     * Set once the callback is registered so later start calls return early; cleared if
     * registration throws so that a later call can try again.
     */
    private val registered = AtomicBoolean(false)
    /**
     * Shared by the callback and the initial check; only its change from false to true leads to a
     * retry.
     */
    private val internetAvailable = AtomicBoolean(false)

    /**
     * It retries forwarding/queue processing when validated internet returns.
     */
    fun start(context: Context) {
        val appContext = context.applicationContext

        if (!registered.compareAndSet(false, true)) {
            return
        }

        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network became available.")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                // Losing internet or validation resets the flag, so the next validated update
                // counts as newly available.
                if (!hasValidatedInternet(capabilities)) {
                    internetAvailable.set(false)
                    return
                }

                // compareAndSet lets only the first of repeated updates on a validated network
                // return true, so three updates in a row give one retry.
                val becameAvailable = internetAvailable.compareAndSet(false, true)

                if (becameAvailable) {
                    Log.i(TAG, "Validated internet available. Retrying pending HUB work.")
                    retryPendingWork(appContext)
                }
            }

            override fun onLost(network: Network) {
                internetAvailable.set(false)
                Log.d(TAG, "Network lost. Pending HUB work will remain stored locally.")
            }
        }

        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            Log.i(TAG, "HUB network monitor registered.")
        } catch (e: Exception) {
            registered.set(false)
            Log.e(TAG, "Could not register HUB network monitor.", e)
        }

        // Also check immediate state when the monitor starts.
        try {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }

            val currentlyAvailable = capabilities != null && hasValidatedInternet(capabilities)
            // Setting the flag here means a later callback on the same validated network sees true
            // and does not retry again.
            internetAvailable.set(currentlyAvailable)

            if (currentlyAvailable) {
                Log.i(TAG, "Validated internet already available. Checking pending HUB work.")
                retryPendingWork(appContext)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Initial internet check failed.", e)
        }
    }

    private fun hasValidatedInternet(capabilities: NetworkCapabilities): Boolean {
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun retryPendingWork(context: Context) {
        val state = HubAutomationControl.get(context)

        // Outside RUNNING nothing is drained, and the work stays queued until the next change to
        // validated internet.
        if (state != HubAutomationState.RUNNING) {
            Log.d(TAG, "Internet is available, but HUB automation is not running. Pending work remains stored.")
            return
        }

        HubIncomingQueueProcessor.drain(context)
        HubForwardMessageProcessor.drain(context)
    }
}
