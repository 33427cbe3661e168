/*
 * Turns each CanbusState into the subtitles of the menu rows and into the visibility and action of
 * the remove-pairing row. It writes isConnected back to the page first, so the later branches read
 * the new state. Views are looked up through requireView, which throws when the page has no view.
 * A null context leaves the subtitles null.
 */
package app.menu.listeners

import android.view.View
import androidx.lifecycle.Observer
import app.canbus.control.CanbusState
import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.list_items.InfoListItemView
import com.brinovio.canblu.view.pages.menu.MenuPage
import com.brinovio.canblu.view.pages.menu.PageMenuMode

class MenuStateObserver(private val menuPage: MenuPage) : Observer<CanbusState> {
    override fun onChanged(state: CanbusState) {
        menuPage.isConnected = state.connected
        val context = menuPage.context
        val deviceInfoSubtitle = when {
            state.connected -> {
                if (state.connectedDevices.isNotEmpty()) {
                    // The count comes from deviceNumbers, not connectedDevices: a connected state
                    // with two connected devices and three device numbers shows 3, and a connected
                    // state with no devices shows the downloading text.
                    context?.getString(R.string.page_menu_device_info_subtitle, state.deviceNumbers.size)
                } else {
                    context?.getString(R.string.page_main_control_info_downloading_info)
                }
            }
            else -> context?.getString(R.string.page_menu_device_not_connected)
        }
        menuPage.requireView().findViewById<InfoListItemView>(R.id.pageMenuDeviceInfo).setSubtitle(deviceInfoSubtitle)
        // A known serviceMode wins; null falls back to isConnected.
        val settingsSubtitle = when {
            state.serviceMode == true -> context?.getString(R.string.page_menu_service_mode_on)
            state.serviceMode == false -> context?.getString(R.string.page_menu_service_mode_off)
            menuPage.isConnected -> context?.getString(R.string.page_main_control_info_downloading_info)
            else -> context?.getString(R.string.page_menu_device_not_connected)
        }
        menuPage.requireView().findViewById<InfoListItemView>(R.id.pageMenuSettings).setSubtitle(settingsSubtitle)
        // Visible only with isConnected false, a bonded device and FULL mode; the action
        // below ignores the mode.
        val shouldShowRemovePairing = !menuPage.isConnected && App.appHelper?.bondedDevice != null
        menuPage.requireView().findViewById<InfoListItemView>(R.id.pageMenuRemovePairing).visibility =
            if (shouldShowRemovePairing && menuPage.menuArgs.menuMode == PageMenuMode.FULL) View.VISIBLE else View.GONE
        // A null appHelper counts as no bonded device, so the row is hidden and gets EmptyAction.
        if (shouldShowRemovePairing) {
            menuPage.requireView().findViewById<InfoListItemView>(R.id.pageMenuRemovePairing).setActionItem(RemovePairingDialog(menuPage))
        } else {
            menuPage.requireView().findViewById<InfoListItemView>(R.id.pageMenuRemovePairing).setActionItem(EmptyAction)
        }
    }
}
