/*
 * Passes a click on to the owner's selection listener with the owner's keychain; if either is null
 * at click time, nothing happens.
 */
package app.ui.keychain

import android.view.View

class KeychainClickListener(private val owner: KeychainView) : View.OnClickListener {

    override fun onClick(view: View?) {
        owner.keychain?.also { kc ->
            owner.listener?.onKeychainSelected(kc)
        }
    }
}
