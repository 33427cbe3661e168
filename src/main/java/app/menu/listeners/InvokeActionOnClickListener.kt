/*
 * Dialog click listener that runs the given callback on every click, ignoring the dialog and the
 * button.
 */
package app.menu.listeners

import android.content.DialogInterface

class InvokeActionOnClickListener(
    val callback : () -> Unit
) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback()
    }
}
