/*
 * Handles the cancel button: it reports BUTTON_NEGATIVE to the builder's negative listener if one
 * is set, then cancels only when the builder is cancelable.
 */
package app.pincode.dialog

import android.content.DialogInterface
import android.view.View
import app.pincode.dialog.PinDialog.Builder

class PinCancelListener(
    private val builder: Builder,
    private val dialog: PinDialog
) :
    View.OnClickListener {

    override fun onClick(v: View) {

        if (builder.negativeListener != null) {
            builder.negativeListener!!.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
        }

        if (builder.cancelable) {
            dialog.cancel()
        }
    }
}
