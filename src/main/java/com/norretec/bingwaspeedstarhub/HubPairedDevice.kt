/*
 * One paired device's identity, platform details and active, paired and online flags; both
 * timestamps are nullable strings defaulting to null.
 */
package com.norretec.bingwaspeedstarhub

data class HubPairedDevice(
    val id: Long,
    val deviceId: String,
    val deviceName: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val appVersion: String,
    val active: Boolean,
    val paired: Boolean,
    val online: Boolean,
    val pairedAt: String? = null,
    val lastSeenAt: String? = null
)
