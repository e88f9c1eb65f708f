/*
 * Suspends while the navigation drawer opens, so call it from a coroutine.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
