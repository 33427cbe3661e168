/*
 * Legacy counterpart of ExtendedAdvertiseCallback: every start failure, whatever its errorCode,
 * posts the advertising error and sends DISBAND when a device is bonded or DISCONNECT_AND_SEARCH
 * otherwise.
 */
package ble.peripheral.advertising

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.manager.BleServiceDelegate
import app.bluetooth.messages.ErrorMessage
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState

@Suppress("DEPRECATION")
class LegacyAdvertiseCallback(
    val delegate: BleServiceDelegate,
) : AdvertiseCallback() {
    /**
     * Also reached directly from AdvertisingController when the legacy start call throws.
     */
    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        delegate.postMessage(ErrorMessage(R.string.error_advertising_failure))
        delegate.sendAction(
            ChangeStateAction(
                null,
                if (delegate.hasBondedDevice()) ServiceState.DISBAND else ServiceState.DISCONNECT_AND_SEARCH,
            )
        )
    }

    /**
     * Success only calls the base method; no state change is sent.
     */
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
    }
}
