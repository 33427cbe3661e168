/*
 * Last step of removing the pairing: raises the biometric prompt on the menu page with a
 * REMOVE_PAIRING request, reaching the page through the confirm dialog's RemovePairingDialog.
 */
package app.menu.listeners

import com.brinovio.canblu.view.pages.menu.BiometricRequest
import com.brinovio.canblu.view.pages.menu.MenuPage

class RemovePairingConfirmer(val confirmDialog: RemovePairingConfirmDialog) : Function0<Unit> {

    override fun invoke(): Unit =
        MenuPage.showBiometricPrompt(confirmDialog.removePairingAction.menuPage, BiometricRequest.REMOVE_PAIRING)

}
