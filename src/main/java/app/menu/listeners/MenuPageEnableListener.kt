package app.menu.listeners

import android.content.DialogInterface
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.list_items.SwitchListItemView
import com.brinovio.canblu.view.pages.menu.MenuPage

class MenuPageEnableListener(
    val page: MenuPage,
    val switchView: SwitchListItemView
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Turns on boot for the service before switching the activity's mode, then marks the coming
        // switch change as confirmed and the switch on.
        App.appHelper?.enableServiceBoot = true
        page.mainActivity?.setServiceMode(true)
        page.ignoreNextBootSwitchChange = true
        switchView.setState(true)
    }

}
