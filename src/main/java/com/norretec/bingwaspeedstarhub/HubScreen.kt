/*
 * Enumerates the app's screens in declaration order, pairing each with a display title and a
 * Material icon.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class HubScreen(val title: String, val icon: ImageVector) {
    /**
     * Declaration order fixes each entry's ordinal and its place in values(), so reordering
     * changes both.
     */
    Dashboard("Dashboard", Icons.Default.Home),
    Transactions("Transactions", Icons.Default.List),
    /**
     * Shares the List icon with Transactions and Pending, so only the title tells these three
     * apart.
     */
    Messages("Messages", Icons.Default.List),
    Pending("Pending", Icons.Default.List),
    Offers("Offers", Icons.Default.Star),
    Devices("Devices", Icons.Default.Person),
    Subscription("Subscription", Icons.Default.Info),
    Settings("Settings", Icons.Default.Settings)
}
