/*
 * Reacts to the boot switch by undoing the tap and asking for confirmation. Switching on puts the
 * switch back to off and shows a dialog whose OK runs MenuPageEnableListener. Switching off puts
 * it back to on and shows a dialog whose OK runs BootOffConfirmListener. Neither dialog can be
 * dismissed without a button. When ignoreNextBootSwitchChange is set, the change passes through
 * and the flag is cleared.
 */
package app.menu.listeners

import android.app.AlertDialog
import com.brinovio.canblu.R
import com.brinovio.canblu.view.components.list_items.SwitchListItemView
import com.brinovio.canblu.view.pages.menu.MenuPage

class BootSwitchChangeHandler(
    private val switchItem: SwitchListItemView,
    private val subtitleUpdater: BootSubtitleUpdater,
    private val menuPage: MenuPage
) : Function1<Boolean, Unit> {
    override fun invoke(isChecked: Boolean) {
        if (!menuPage.ignoreNextBootSwitchChange) {
            if (isChecked) {
                switchItem.setState(false)
                AlertDialog.Builder(menuPage.context, R.style.CustomAlertDialog).apply {
                    setMessage(R.string.page_menu_boot_on_dialog_message)
                    setNegativeButton(R.string.common_cancel, CancelDialogListener)
                    setPositiveButton(R.string.common_ok, MenuPageEnableListener(menuPage,switchItem))
                    setCancelable(false)
                    show()
                }
            } else {
                switchItem.setState(true)
                AlertDialog.Builder(menuPage.context, R.style.CustomAlertDialog).apply {
                    setMessage(R.string.page_menu_boot_of_dialog_message)
                    setNegativeButton(R.string.common_cancel, NoOpDialogListener)
                    setPositiveButton(R.string.common_ok, BootOffConfirmListener(menuPage, switchItem))
                    setCancelable(false)
                    show()
                }
            }
        } else {
            menuPage.ignoreNextBootSwitchChange = false
        }
        // Runs on every path and reads the stored setting, not isChecked, so until a dialog is
        // confirmed the subtitle keeps the old value.
        subtitleUpdater.updateBootSubtitle()
    }
}
