/*
 * Data holder for a ServiceState change to run after executionDelay, with an optional message and
 * an optional device that defaults to null.
 */
package app.bluetooth.action

import android.bluetooth.BluetoothDevice
import app.bluetooth.messages.Message
import com.brinovio.canblu.bluetooth.delegates.ServiceState

data class CancellableDelayedStateChangeAction(
    val message: Message?,
    val executionDelay: Long,
    val serviceState: ServiceState,
    val device: BluetoothDevice? = null
) : StateAction() {
    override fun toString(): String =
        "CancellableDelayChangeStateAction(message=$message, executionDelayed=$executionDelay, serviceState=$serviceState" +
            ", device=$device)"
}
