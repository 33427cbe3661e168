/*
 * Dialog button listener that does nothing, so the dialog simply closes.
 */
package app.menu.listeners

import android.content.DialogInterface

object CancelDialogListener: DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
    }

}
