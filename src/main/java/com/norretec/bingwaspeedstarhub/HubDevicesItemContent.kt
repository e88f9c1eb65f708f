package com.norretec.bingwaspeedstarhub

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One card per paired device; removing a card marks its device for confirmation.
internal fun LazyListScope.hubDeviceItems(
    devices: List<HubPairedDevice>,
    deviceToRemove: MutableState<HubPairedDevice?>
) {
    // remember(device) reuses one action per device value across recompositions, and a changed
    // device gets a new one.
    items(devices) { device ->
        HubDeviceCard(device, remember(device) { HubDeviceRemoveAction(device, deviceToRemove) })
    }
}
