/*
 * Enumerates the authentication states, including an interim Checking state.
 */
package com.norretec.bingwaspeedstarhub

enum class HubAuthState {
    Checking,
    LoggedOut,
    LoggedIn,
}
