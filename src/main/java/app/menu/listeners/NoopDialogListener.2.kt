package app.menu.listeners

import android.content.DialogInterface

/**
 * Stateless and empty, so one shared instance serves every dialog.
 */
object NoopDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
