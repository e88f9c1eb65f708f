/*
 * Persists how unmatched messages are handled, either ignored or forwarded to one paired device,
 * in SharedPreferences. The mode and the device's numeric id, public id and name sit under
 * separate keys. The two setters write them together in one synchronous commit. get rebuilds
 * HubForwardSettings from those keys and falls back to IGNORE when the stored mode is missing or
 * not a valid enum name. getSelectedDeviceId and shouldForward both read through get, so they
 * report a device only while the mode is FORWARD_TO_DEVICE.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

object HubForwardSettingsStorage {

    private const val PREFS = "speedstar_hub_forward_settings"
    private const val KEY_UNMATCHED_MODE = "unmatched_mode"
    private const val KEY_DEVICE_ID = "selected_device_id"
    private const val KEY_DEVICE_PUBLIC_ID = "selected_device_public_id"
    private const val KEY_DEVICE_NAME = "selected_device_name"

    fun get(context: Context): HubForwardSettings {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val mode = runCatching {
            HubUnmatchedMode.valueOf(prefs.getString(KEY_UNMATCHED_MODE, HubUnmatchedMode.IGNORE.name) ?: HubUnmatchedMode.IGNORE.name)
        }.getOrDefault(HubUnmatchedMode.IGNORE)

        // A stored id of 0 or below becomes null, so shouldForward then returns false even under
        // FORWARD_TO_DEVICE.
        return HubForwardSettings(
            unmatchedMode = mode,
            selectedDeviceId = if (prefs.contains(KEY_DEVICE_ID)) prefs.getLong(KEY_DEVICE_ID, -1L).takeIf { it > 0 } else null,
            selectedDevicePublicId = prefs.getString(KEY_DEVICE_PUBLIC_ID, null),
            selectedDeviceName = prefs.getString(KEY_DEVICE_NAME, null)
        )
    }

    fun setIgnore(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Dropping the device keys makes a later get return null for all three device fields.
        return prefs.edit()
            .putString(KEY_UNMATCHED_MODE, HubUnmatchedMode.IGNORE.name)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_PUBLIC_ID)
            .remove(KEY_DEVICE_NAME)
            .commit()
    }

    fun setForwardToDevice(context: Context, device: HubPairedDevice): Boolean {
        // Rejected devices leave the stored settings untouched, and the method returns false.
        if (device.id <= 0 || device.deviceId.isBlank()) return false
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.edit()
            .putString(KEY_UNMATCHED_MODE, HubUnmatchedMode.FORWARD_TO_DEVICE.name)
            .putLong(KEY_DEVICE_ID, device.id)
            .putString(KEY_DEVICE_PUBLIC_ID, device.deviceId)
            .putString(KEY_DEVICE_NAME, device.deviceName)
            .commit()
    }

    fun getSelectedDeviceId(context: Context): Long? {
        val settings = get(context)
        return if (settings.unmatchedMode == HubUnmatchedMode.FORWARD_TO_DEVICE) {
            settings.selectedDeviceId
        } else null
    }

    fun shouldForward(context: Context): Boolean {
        val settings = get(context)
        return settings.unmatchedMode == HubUnmatchedMode.FORWARD_TO_DEVICE &&
                settings.selectedDeviceId != null
    }

    /**
     * Clearing the device also switches the mode back to IGNORE.
     */
    fun clearSelectedDevice(context: Context): Boolean = setIgnore(context)
}
