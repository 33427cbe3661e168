/*
 * First step of removing the pairing, set as the remove-pairing row's action. It shows a dialog
 * whose OK opens RemovePairingConfirmDialog through InvokeActionOnClickListener, so the user
 * confirms twice before the biometric prompt.
 */
package app.menu.listeners

import android.app.AlertDialog
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.MenuPage

class RemovePairingDialog(val menuPage: MenuPage) : Function0<Unit> {

    override fun invoke() {
        val action = RemovePairingConfirmDialog(this)
        AlertDialog.Builder(menuPage.context, R.style.CustomAlertDialog)
            .setTitle(R.string.page_settings_remove_pairing_dialog_title)
            .setMessage(R.string.page_settings_remove_pairing_dialog_message)
            .setNegativeButton(R.string.common_cancel, NoopDialogListener)
            .setPositiveButton(R.string.common_ok, InvokeActionOnClickListener(action))
            .show()
    }

}
