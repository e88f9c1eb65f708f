/*
 * Hosts the Compose app, asks for SMS-receive permission and starts the network monitor when the
 * activity is created. While automation is RUNNING, each create and each resume drains the
 * incoming and forward queues, so waiting work goes on once the app is in the foreground.
 */
package com.norretec.bingwaspeedstarhub

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field because launchers must exist before the activity starts, and the grant
     * result is ignored.
     */
    private val receiveSmsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Light appearance is turned off, so bar icons draw light over the edge-to-edge content.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        requestReceiveSmsPermissionIfNeeded()
        HubNetworkMonitor.start(applicationContext)
        wakePendingWorkIfRunning()
        setContent { BingwaSpeedStarApp() }
    }

    override fun onResume() {
        super.onResume()
        // Covers returning to the app, when onCreate does not run again.
        wakePendingWorkIfRunning()
    }

    private fun wakePendingWorkIfRunning() {
        val context = applicationContext
        if (HubAutomationControl.get(context) != HubAutomationState.RUNNING) return

        HubIncomingQueueProcessor.drain(context)
        HubForwardMessageProcessor.drain(context)
    }

    private fun requestReceiveSmsPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        receiveSmsPermissionLauncher.launch(Manifest.permission.RECEIVE_SMS)
    }
}
