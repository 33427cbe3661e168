/*
 * Connection state of a keychain entry in the fetched device data.
 */
package com.brinovio.canblu.bluetooth.data

import androidx.annotation.Keep

@Keep
enum class KeychainState {
    UNKNOWN,
    CONNECTED,
    DISCONNECTED,
    SIGNAL_STRONG,
    NOT_CONNECTED
}
