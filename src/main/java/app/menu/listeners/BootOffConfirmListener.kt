/*
 * Confirms turning boot start off: it clears enableServiceBoot, calls connect on the main activity
 * and flips the switch to off.
 */
package app.menu.listeners

import android.content.DialogInterface
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.list_items.SwitchListItemView
import com.brinovio.canblu.view.pages.menu.MenuPage

class BootOffConfirmListener(private val menuPage: MenuPage, private val switchItem: SwitchListItemView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        App.appHelper?.enableServiceBoot = false
        menuPage.mainActivity?.connect()
        // Set before setState so that the switch handler skips any change this may cause and only
        // resets the flag.
        menuPage.ignoreNextBootSwitchChange = true
        switchItem.setState(false)
    }
}
