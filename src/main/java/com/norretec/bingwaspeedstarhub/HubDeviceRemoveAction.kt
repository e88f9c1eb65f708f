/*
 * Callable that, when invoked, writes its captured device into the shared nullable state holder.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.runtime.MutableState

internal class HubDeviceRemoveAction(
    private val device: HubPairedDevice,
    private val deviceToRemove: MutableState<HubPairedDevice?>
) : () -> Unit {
    override fun invoke() {
        deviceToRemove.value = device
    }
}
