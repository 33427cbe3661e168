/*
 * Turns a failed advertising-set start into an error message and a state change for the service
 * delegate; a successful start does nothing beyond the base call. AdvertisingController also calls
 * it directly with a null set when the start call throws.
 */
package ble.peripheral.advertising

import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.manager.BleServiceDelegate
import app.bluetooth.messages.ErrorMessage
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState

class ExtendedAdvertiseCallback(
    val delegate: BleServiceDelegate,
) : AdvertisingSetCallback() {

    override fun onAdvertisingSetStarted(
        advertisingSet: AdvertisingSet?,
        txPower:        Int,
        status:         Int,
    ) {
        super.onAdvertisingSetStarted(advertisingSet, txPower, status)

        if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
            delegate.postMessage(ErrorMessage(R.string.error_advertising_failure))
            delegate.sendAction(
                ChangeStateAction(
                    null,
                    if (delegate.hasBondedDevice()) ServiceState.DISBAND else ServiceState.DISCONNECT_AND_SEARCH,
                )
            )
        }
    }
}
