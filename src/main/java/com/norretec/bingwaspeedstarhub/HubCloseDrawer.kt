/*
 * Suspends until the navigation drawer has finished closing.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
