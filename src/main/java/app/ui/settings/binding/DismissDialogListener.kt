/*
 * Shared singleton dialog click handler whose onClick ignores every click.
 */
package app.ui.settings.binding

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
