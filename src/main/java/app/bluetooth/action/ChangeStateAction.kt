/*
 * Data holder for a switch to a ServiceState, optionally tied to a device; adapter-wide events
 * leave the device null.
 */
package app.bluetooth.action

import android.bluetooth.BluetoothDevice
import com.brinovio.canblu.bluetooth.delegates.ServiceState

data class ChangeStateAction(
    val device: BluetoothDevice? = null,
    val state: ServiceState
) : StateAction() {

    override fun toString(): String = "ChangeStateAction(device=$device, state=$state)"
}
