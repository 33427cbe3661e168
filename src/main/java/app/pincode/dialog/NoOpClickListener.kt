/*
 * Does nothing on click; it is the PIN dialog's negative-button callback.
 */
package app.pincode.dialog

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
