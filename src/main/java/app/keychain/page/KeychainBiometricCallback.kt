/*
 * Handles the result of the page's credential prompt. On success it goes back a page when the
 * device is ready, and otherwise posts an out-of-range ErrorMessage on the default EventBus. If
 * the user cancels or has no credential, and the device has neither weak biometrics nor a secure
 * lock screen, it shows an alert whose OK button makes the same choice. Every other error path
 * tells the main activity the connection is established again.
 */
package app.keychain.page

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import app.bluetooth.messages.ErrorMessage
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.fobs.KeychainPage
import org.greenrobot.eventbus.EventBus

class KeychainBiometricCallback(val page: KeychainPage) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // User canceled, or no device credential is set up
        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
            val context = page.context
            // Fallback is allowed when the page has no context, when BIOMETRIC_WEAK can
            // authenticate, or when the keyguard reports a secure device; for example, a phone
            // with a PIN but no enrolled biometrics still gives true through isDeviceSecure.
            val allowFallback = context == null ||
                    BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS ||
                    (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
            if (!allowFallback) {
                // page.context is not null here, because a null context makes allowFallback true.
                AlertDialog.Builder(page.context, R.style.CustomAlertDialog)
                    .setMessage(R.string.info_sensitive_request)
                    .setPositiveButton(R.string.common_ok) { _, _ ->
                        if (page.isDeviceReady) {
                            page.navigateBack()
                        } else {
                            EventBus.getDefault()
                                .post(ErrorMessage(R.string.error_device_not_in_range))
                        }
                    }.setNegativeButton(R.string.common_cancel, CancelDialogListener)
                    .show()
                // Returning skips onConnectionEstablished while the alert is showing.
                return
            }
        }
        // Reached for every other error code, and for cancel or a missing credential when fallback
        // is allowed.
        page.mainActivity?.onConnectionEstablished()
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Navigates back only while the device is ready; otherwise posts the out-of-range error.
        if (page.isDeviceReady) {
            page.navigateBack()
        } else {
            EventBus.getDefault().post(ErrorMessage(R.string.error_device_not_in_range))
        }
    }
    /**
     * Negative-button listener with an empty onClick, so Cancel only closes the alert.
     */
    object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
