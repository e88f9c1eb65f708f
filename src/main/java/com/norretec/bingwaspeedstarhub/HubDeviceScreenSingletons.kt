/*
 * Defines fixed pieces of list, dialog and button UI as composable lambda values held once in an
 * object, so callers can pass the same instances into slot parameters. Each lambda's receiver
 * decides which slot it fits: LazyItemScope for lazy list items, RowScope for button content,
 * ColumnScope for column-shaped containers, and no receiver for plain slots such as titles or
 * icons. The lambdas keep no state of their own, and the ones drawn here take colors and type
 * styles from MaterialTheme at composition time.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Singleton composable lambdas for HubDevicesScreen
 * These prevent recreation on every recomposition
 */
object HubDeviceScreenSingletons {

    /**
     * Wraps LoadingDevicesCard in a lazy-item receiver so it can be given directly as list item
     * content.
     */
    val loadingDevicesCardItem: @Composable LazyItemScope.() -> Unit = { LoadingDevicesCard() }

    val pairedDevicesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "PAIRED DEVICES",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
    }

    val disconnectDialogTitle: @Composable () -> Unit = {
        Text("Disconnect device?", fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver matches the Material3 Button content slot, so this and the other
     * button labels can be passed as button content as they are.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * The onErrorContainer color is meant to be read on an errorContainer surface, and the 12dp
     * padding sits on the text itself, so callers need not pad it.
     */
    val inactiveDeviceNote: @Composable () -> Unit = {
        Text(
            "This paired device is currently inactive.",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val disconnectDeviceButtonText: @Composable RowScope.() -> Unit = {
        Text("Disconnect Device", fontWeight = FontWeight.SemiBold)
    }

    val dismissButtonText: @Composable RowScope.() -> Unit = { Text("Dismiss") }

    /**
     * The inner Column fills the width, centers its children and puts 12dp between them, so the
     * spinner sits above the message.
     */
    val loadingDevicesContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CircularProgressIndicator(modifier = Modifier.size(30.dp))
            Text(
                "Loading paired devices...",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    val plusIcon: @Composable () -> Unit = {
        Text(
            "+",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val pairFirstDeviceButtonText: @Composable RowScope.() -> Unit = { Text("Pair First Device") }

    /**
     * It is drawn larger than plusIcon (42sp against 28sp, with padding of 22/12dp against
     * 20/10dp) in the same onPrimaryContainer color.
     */
    val checkIcon: @Composable () -> Unit = {
        Text(
            "✓",
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 42.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
