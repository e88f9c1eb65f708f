/*
 * Offers two choices: ignore unmatched items or forward them to a device.
 */
package com.norretec.bingwaspeedstarhub

enum class HubUnmatchedMode {
    IGNORE,
    FORWARD_TO_DEVICE
}
