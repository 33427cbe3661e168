/*
 * Lists the biometric-guarded actions, each carrying the string resource the prompt shows as its
 * description; NONE means nothing is pending.
 */
package com.brinovio.canblu.view.pages.menu

import androidx.annotation.Keep
import com.brinovio.canblu.R

@Keep
enum class BiometricRequest(
    val messageRes: Int
) {
    NAV_TO_SETTINGS(R.string.page_settings_authorization_settings_message),
    REMOVE_PAIRING(R.string.page_settings_remove_pairing),
    NONE(R.string.empty)
}
