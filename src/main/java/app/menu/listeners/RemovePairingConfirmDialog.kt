/*
 * Second step of removing the pairing. It shows a confirmation dialog whose OK hands a
 * RemovePairingConfirmer to InvokeActionListener and whose cancel uses IgnoreDialogListener. It
 * reaches the page through the RemovePairingDialog it was built from.
 */
package app.menu.listeners

import android.app.AlertDialog
import com.brinovio.canblu.R

class RemovePairingConfirmDialog(val removePairingAction: RemovePairingDialog): Function0<Unit> {

    override fun invoke() {
        AlertDialog.Builder(removePairingAction.menuPage.context, R.style.CustomAlertDialog)
            .setTitle(R.string.page_settings_remove_pairing_dialog_title)
            .setMessage(R.string.page_settings_remove_pairing_confirmation_dialog_message)
            .setNegativeButton(R.string.common_cancel, IgnoreDialogListener)
            .setPositiveButton(R.string.common_ok, InvokeActionListener(RemovePairingConfirmer(this)))
            .show()
    }
}
