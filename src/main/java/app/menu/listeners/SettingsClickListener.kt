package app.menu.listeners

import android.view.View
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.BiometricRequest
import com.brinovio.canblu.view.pages.menu.MenuPage

class SettingsClickListener(private val menuPage: MenuPage) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Settings need a biometric check first; without isConnected only a message is shown.
        if (menuPage.isConnected) {
            MenuPage.showBiometricPrompt(menuPage, BiometricRequest.NAV_TO_SETTINGS)
        } else {
            MenuPage.showMessageDialog(menuPage, R.string.page_menu_illegal_action_message_settings_page)
        }
    }
}
