/*
 * Navigation directions from the home page to the keychain page that carry one Keychain as the
 * argument "keychain".
 */
package app.home.actions

import android.os.Bundle
import android.os.Parcelable
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.data.Keychain
import java.io.Serializable
import androidx.navigation.NavDirections

data class ActionHomePageToKeychainPage(
    val keychain: Keychain
) : NavDirections {

    override fun getActionId(): Int = R.id.action_homePage_to_keychainPage

    override fun getArguments(): Bundle = Bundle().apply {
        // The branch is picked from Keychain's class, not from the instance. Parcelable is tried
        // first, so a type that implements both goes in through putParcelable. A type that
        // implements neither makes getArguments throw.
        if (Parcelable::class.java.isAssignableFrom(Keychain::class.java)) {
            putParcelable("keychain", keychain as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Keychain::class.java)) {
            putSerializable("keychain", keychain as Serializable)
        } else {
            throw UnsupportedOperationException(Keychain::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
    }
}
