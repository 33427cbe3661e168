/*
 * Shows the boot-on or boot-off text as the switch subtitle, chosen from the stored
 * enableServiceBoot value.
 */
package app.menu.listeners

import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.list_items.SwitchListItemView

class BootSubtitleUpdater(private val switchItem: SwitchListItemView) : Function0<Unit> {
    override fun invoke() {
        updateBootSubtitle()
    }
    fun updateBootSubtitle() {
        // A null appHelper counts as off, the same as false.
        val subtitleResId = if (App.appHelper?.enableServiceBoot == true) {
            R.string.page_menu_boot_on
        } else {
            R.string.page_menu_boot_off
        }
        switchItem.setSubtitle(switchItem.context.getString(subtitleResId))
    }
}
