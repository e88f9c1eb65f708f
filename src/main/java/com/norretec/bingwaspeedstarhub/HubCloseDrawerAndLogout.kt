/*
 * Closes the drawer first and runs the logout callback only after closing finishes.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndLogout(
    drawerState: DrawerState,
    onLogout: () -> Unit,
) {
    drawerState.close()
    onLogout()
}
