/*
 * Handles the result of a biometric prompt raised from the menu page and decides whether the
 * request stored in menuPage.pendingRequest is carried out. On success the request goes to
 * handleBiometricRequest, unless the page state is already saved, in which case only
 * shouldNavigateToSettings is set. A cancel or missing-credential error on a device with neither
 * usable weak biometrics nor a secure lock screen asks the user through a dialog. Every other
 * error calls onConnectionEstablished and clears the request.
 */
package app.menu.listeners

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.BiometricRequest
import com.brinovio.canblu.view.pages.menu.MenuPage

class BiometricCallback(val menuPage: MenuPage) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
            var hasDeviceCredentials = true
            val context = menuPage.context
            // hasDeviceCredentials stays true when context is null or weak biometrics can
            // authenticate, so the keyguard is checked only when biometrics are unusable.
            if (context != null && BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                val keyguardManager: KeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                hasDeviceCredentials = keyguardManager.isDeviceSecure
            }

            // No usable biometrics and no secure lock screen: let the user decide
            if (!hasDeviceCredentials) {
                AlertDialog.Builder(menuPage.context, R.style.CustomAlertDialog)
                    .setMessage(R.string.info_sensitive_request)
                    .setPositiveButton(R.string.common_ok, DialogButtonListener(0,this))
                    .setNegativeButton(R.string.common_cancel,DialogButtonListener(1,this))
                    .setOnDismissListener {
                        menuPage.pendingRequest = BiometricRequest.NONE
                    }
                    .show()
                return
            }
        }

        // Reached for every other error code, and for cancellations on a device that has
        // credentials.
        menuPage.mainActivity?.onConnectionEstablished()
        menuPage.pendingRequest = BiometricRequest.NONE
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // After the state is saved only pairing removal runs at once; other requests are deferred
        if (menuPage.isStateSaved) {
            if (menuPage.pendingRequest != BiometricRequest.REMOVE_PAIRING) {
                menuPage.shouldNavigateToSettings = true
                // pendingRequest is left set here.
                return
            }
        }

        menuPage.handleBiometricRequest(menuPage.pendingRequest)
    }
}
