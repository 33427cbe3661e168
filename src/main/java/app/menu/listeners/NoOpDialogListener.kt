/*
 * Two dialog listeners that do nothing on a click; the second also accepts a null dialog.
 */
package app.menu.listeners

import android.content.DialogInterface

object NoOpDialogListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }

}

object NoopDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
