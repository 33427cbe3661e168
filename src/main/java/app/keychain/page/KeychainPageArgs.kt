/*
 * Navigation arguments for the keychain page, holding one required Keychain. fromBundle points the
 * bundle's class loader at this class's loader so that the stored Keychain can be unpacked, then
 * reads the "keychain" entry.
 */
package app.keychain.page

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.brinovio.canblu.bluetooth.data.Keychain
import java.io.Serializable

public data class KeychainPageArgs(
    public val keychain: Keychain,
) : NavArgs {

    public companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): KeychainPageArgs {
            bundle.classLoader = KeychainPageArgs::class.java.classLoader
            val __keychain : Keychain?
            if (bundle.containsKey("keychain")) {
                // This runs at run time: if Keychain is neither Parcelable nor Serializable,
                // reading fails with UnsupportedOperationException.
                if (Parcelable::class.java.isAssignableFrom(Keychain::class.java) ||
                        Serializable::class.java.isAssignableFrom(Keychain::class.java)) {
                    __keychain = bundle.get("keychain") as Keychain?
                } else {
                    throw
                    UnsupportedOperationException(Keychain::class.java.getName() +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected just like a missing key; both
                // cases throw IllegalArgumentException.
                if (__keychain == null) {
                    throw IllegalArgumentException("Argument \"keychain\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw
                IllegalArgumentException("Required argument \"keychain\" is missing and does not have an android:defaultValue")
            }
            return KeychainPageArgs(__keychain)
        }
    }
}
