/*
 * Callback for a chosen Keychain, which KeychainClickListener invokes when its KeychainView is
 * clicked.
 */
package app.ui.keychain

import com.brinovio.canblu.bluetooth.data.Keychain

interface KeychainSelectListener{
    fun onKeychainSelected(item: Keychain)
}
