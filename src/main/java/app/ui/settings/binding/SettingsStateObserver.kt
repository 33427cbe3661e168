/*
 * Refreshes the range, service mode, bonding and PIN rows of the settings page from each
 * CanbusState it receives. Each call looks the rows up again through requireView and rewrites
 * their texts. It also replaces their click actions with closures that capture this particular
 * state, so a later tap acts on the state of the most recent emission. A null serviceMode or pin
 * is shown with the downloading text while connected and with an empty subtitle while
 * disconnected. Actions that need the device first check isReady; when it fails they post a
 * not-in-range ErrorMessage on the default EventBus.
 */
package app.ui.settings.binding

import android.app.AlertDialog
import androidx.lifecycle.Observer
import app.bluetooth.messages.ErrorMessage
import app.canbus.control.CanbusState
import com.brinovio.canblu.R
import com.brinovio.canblu.view.components.list_items.InfoListItemView
import com.brinovio.canblu.view.components.list_items.SwitchListItemView
import com.brinovio.canblu.view.pages.settings.SettingsPage
import org.greenrobot.eventbus.EventBus
import unnamed.SettingsProgrammingAction

class SettingsStateObserver<T>(val page: SettingsPage) : Observer<T> {
    override fun onChanged(state: T) {
        // This is an unchecked cast, so a value that is not a CanbusState throws a
        // ClassCastException here.
        val deviceState = state as CanbusState
        with(page) {
            // If the page has no context, getString is skipped and null is passed as the subtitle.
            requireView().findViewById<InfoListItemView>(R.id.pageSettingsRange).setSubtitle(
                context?.getString(if (deviceState.connected)
                    R.string.page_settings_device_bonded
                else
                    R.string.page_settings_device_out_of_reach)
            )

            val serviceModeData = when (deviceState.serviceMode) {
                true -> context?.getString(R.string.page_menu_service_mode_on)
                false -> context?.getString(R.string.page_menu_service_mode_off)
                null -> context?.getString(R.string.page_main_control_info_downloading_info)
            }

            requireView().findViewById<SwitchListItemView>(R.id.pageSettingsServiceMode).apply {
                setSubtitle(when {
                    deviceState.serviceMode == null && deviceState.connected.not() -> ""
                    else -> serviceModeData
                })
                // An unknown service mode shows the switch as off.
                setInitialState(deviceState.serviceMode ?: false)
                // A confirmation dialog appears only when the device is ready and the mode is
                // known. refreshState runs straight after, in either case, because
                // AlertDialog.show returns without waiting for the user's answer.
                setOnCheckedAction { isChecked ->
                    if(deviceState.isReady() && deviceState.serviceMode != null) {
                        AlertDialog.Builder(this.context, R.style.CustomAlertDialog)
                            .setMessage(if (isChecked)
                                R.string.page_settings_turn_service_mode_on
                            else
                                R.string.page_settings_turn_service_mode_off)
                            .setPositiveButton(
                                R.string.common_ok
                            ) { _, _ -> this@with.mainActivity?.requestServiceMode(isChecked) }
                            .setNegativeButton(R.string.common_cancel) { _, _ -> }
                            .show()
                    } else {
                        EventBus.getDefault().post(ErrorMessage(R.string.error_device_not_in_range))
                    }
                    this@with.mainActivity?.refreshState()
                }
            }

            requireView().findViewById<InfoListItemView>(R.id.pageSettingsBonding).apply {
                // For example, when connected with no device numbers the row shows the downloading
                // text, and with 3 numbers it shows the count string formatted with 3. A non-empty
                // list is shown even while disconnected, and an empty list while disconnected
                // shows nothing.
                setSubtitle(when {
                    deviceState.deviceNumbers.isEmpty() && deviceState.connected
                    -> this@with.context?.getString(R.string.page_main_control_info_downloading_info)

                    deviceState.deviceNumbers.isNotEmpty()
                    -> this@with.context?.getString(R.string.page_settings_current_ids_in_memory, deviceState.deviceNumbers.size)

                    else -> ""
                })
                // The keychain action checks only isReady and, unlike the service mode switch,
                // does not call refreshState.
                setActionItem {
                    if(deviceState.isReady()) {
                        // Confirming the keychain dialog calls programRemote.
                        AlertDialog.Builder(this@with.context, R.style.CustomAlertDialog)
                            .setCancelable(true)
                            .setMessage(R.string.page_settings_keychain_programming_info)
                            .setTitle(R.string.page_settings_keychain_programming_title)
                            .setPositiveButton(
                                R.string.page_settings_keychain_programming_button_text
                            ) { _, _ -> this@with.mainActivity?.programRemote() }
                            .setNegativeButton(R.string.common_cancel) { _, _ -> }
                            .show()
                    } else {
                        EventBus.getDefault().post(ErrorMessage(R.string.error_device_not_in_range))
                    }
                }
            }

            // Pin is a nullable Boolean, and each row property below is derived case by case from
            // it. When it is null, the row reuses the not-in-memory title and the add icon but
            // shows the downloading subtitle.
            val pinInMemory = deviceState.pin
            val clearPinSubtitle = when (pinInMemory) {
                true -> context?.getString(R.string.page_settings_pincode_in_memory)
                false -> context?.getString(R.string.page_settings_pincode_not_in_memory)
                null -> context?.getString(R.string.page_main_control_info_downloading_info)
            }
            val clearPinTitle = when (pinInMemory) {
                true -> context?.getString(R.string.page_settings_pincode_in_memory_title)
                false -> context?.getString(R.string.page_settings_pincode_not_in_memory_title)
                null -> context?.getString(R.string.page_settings_pincode_not_in_memory_title)
            }
            val buttonIcon = when (pinInMemory) {
                true -> R.drawable.icon_cancel
                false -> R.drawable.icon_add
                null -> R.drawable.icon_add
            }

            requireView().findViewById<InfoListItemView>(R.id.pageSettingsClearPin).apply {
                setTitle(clearPinTitle)
                setSubtitle(when {
                    pinInMemory == null && deviceState.connected.not() -> ""
                    else -> clearPinSubtitle
                })
                setActionItemIcon(buttonIcon)
                // The first argument of SettingsProgrammingAction is 0 when a PIN is stored and 1
                // when none is. The other arguments are identical in both branches.
                when (pinInMemory) {
                    true -> setActionItem(
                        SettingsProgrammingAction(
                            0,
                            buttonIcon,
                            page,
                            clearPinTitle,
                            pinInMemory,
                            deviceState,
                            clearPinSubtitle
                        )
                    )
                    false -> setActionItem(
                        SettingsProgrammingAction(
                            1,
                            buttonIcon,
                            page,
                            clearPinTitle,
                            pinInMemory,
                            deviceState,
                            clearPinSubtitle
                        )
                    )
                    // While the pin state is unknown, tapping the row only posts the not-in-range
                    // error, whatever isReady would return.
                    null -> setActionItem {
                        EventBus.getDefault().post(ErrorMessage(R.string.error_device_not_in_range))
                    }
                }
            }
        }
    }
}
