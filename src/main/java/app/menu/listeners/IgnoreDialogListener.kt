/*
 * Dialog click listener whose onClick does nothing for any button.
 */
package app.menu.listeners

import android.content.DialogInterface

object IgnoreDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
