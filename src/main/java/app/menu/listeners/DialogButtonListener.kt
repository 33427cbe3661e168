/*
 * Button listener for the dialog that BiometricCallback shows: kind 0 carries out the pending
 * request anyway, and kind 1 calls onConnectionEstablished and clears the request. Any other kind
 * throws.
 */
package app.menu.listeners

import android.content.DialogInterface
import com.brinovio.canblu.view.pages.menu.BiometricRequest

class DialogButtonListener(
    private val kindValue: Int,
    private val callback: BiometricCallback
) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kindValue) {
            // The dismiss listener that resets pendingRequest runs after this click, so the
            // request is still set here.
            0 -> callback.menuPage.handleBiometricRequest(callback.menuPage.pendingRequest)
            1 -> {
                callback.menuPage.mainActivity?.onConnectionEstablished()
                callback.menuPage.pendingRequest = BiometricRequest.NONE
            }
            else -> throw NullPointerException()
        }
    }
}
