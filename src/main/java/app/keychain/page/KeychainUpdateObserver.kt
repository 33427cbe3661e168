/*
 * Observes CanbusState updates for a keychain page. It copies the ready flag and count onto the
 * page and looks up the page's keychain by MAC address. If the keychain is found, the page takes
 * the fresh object and redraws; if not, it navigates up.
 */
package app.keychain.page

import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import app.canbus.control.CanbusState
import com.brinovio.canblu.view.pages.fobs.KeychainPage

class KeychainUpdateObserver<T>(val page: KeychainPage) : Observer<T> {

    override fun onChanged(t: T) {
        // This unchecked cast throws ClassCastException if the observed value is not a
        // CanbusState.
        val state = t as CanbusState
        page.isDeviceReady = state.isReady()
        page.pendingRemovalNumber = state.count
        val keychain = state.keychains.values.firstOrNull {
            // A null MAC address on the page never matches, so it always leads to navigateUp.
            it.macAddress == page.keychain.macAddress && page.keychain.macAddress != null
        }
        if (keychain == null) {
            NavHostFragment.findNavController(page).navigateUp()
        } else {
            page.keychain = keychain
            page.showKeychainDetails()
        }
    }
}
