/*
 * Asks the user to confirm with the device credential through the page's BiometricPrompt when a
 * dialog button is pressed, and tells the main activity the connection is lost just before the
 * prompt starts.
 */
package app.keychain.page

import android.content.DialogInterface
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.fobs.KeychainPage

class BiometricEnrollListener(
    val page: KeychainPage,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setConfirmationRequired(true).apply {
                setTitle(page.context?.getString(R.string.page_settings_authorization_title) ?: "")

                // SDK_INT above Q means API 30 or later, where setAllowedAuthenticators takes over
                // from setDeviceCredentialAllowed, which older versions use.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                } else {
                    setDeviceCredentialAllowed(true)
                }
            }.build()
        page.mainActivity?.onConnectionLost()
        page.biometricPrompt?.authenticate(promptInfo)
    }
}
