/*
 * Kind of device held in a keychain slot of the fetched data.
 */
package com.brinovio.canblu.bluetooth.data

import androidx.annotation.Keep

@Keep
enum class KeychainType {
    UNKNOWN,
    KEYCHAIN,
    SMARTPHONE,
    SMARTPHONE_IOS
}
