/*
 * Turns system Bluetooth broadcasts into error messages and ChangeStateAction navigations on a
 * ScreenController. It handles only adapter state changes and bond state changes; any other action
 * is ignored. Most branches first ask the controller whether it is busy or connected to the
 * device, so the same broadcast can lead to different target states depending on what the
 * controller is doing at that moment. Bonds lost from the connected device are also reported to
 * Sentry before the controller is told.
 */
package app.bluetooth.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.gatt.ScreenController
import app.bluetooth.messages.ErrorMessage
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import io.sentry.Sentry

class BluetoothStateReceiver(private val delegate: ScreenController) : BroadcastReceiver() {

    /**
     * A null intent does nothing, and any action or state not matched below falls through the when
     * expressions with no effect.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.also {
            when (it.action) {
                // A missing EXTRA_STATE reads as BluetoothAdapter.ERROR, which matches no branch,
                // so that intent is dropped; STATE_OFF and STATE_TURNING_ON are also ignored.
                BluetoothAdapter.ACTION_STATE_CHANGED -> when (
                    it.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )
                ) {
                    // The adapter coming back on restarts searching only when the controller
                    // reports busy; otherwise STATE_ON does nothing.
                    BluetoothAdapter.STATE_ON -> if (delegate.isBusy()) {
                        delegate.navigate(ChangeStateAction(state = ServiceState.SEARCHING))
                    }
                    // Reacts while the adapter is still turning off, not at STATE_OFF: the error
                    // is shown first, then a busy controller gets DISCONNECT and an idle one gets
                    // DISBAND.
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        delegate.showMessage(ErrorMessage(R.string.error_gatt_disconnected))
                        delegate.navigate(
                            ChangeStateAction(
                                state = if (delegate.isBusy()) {
                                    ServiceState.DISCONNECT
                                } else {
                                    ServiceState.DISBAND
                                }
                            )
                        )
                    }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    // The device can be null, which makes bondState null below, so no branch
                    // matches and nothing happens.
                    val device = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    )
                    when (device?.bondState) {
                        // Bonding is reported only when the controller is not busy.
                        BluetoothDevice.BOND_BONDING -> if (!delegate.isBusy()) {
                            delegate.navigate(
                                ChangeStateAction(device = device, state = ServiceState.BONDING)
                            )
                        }
                        // Two ways lead to BONDED: the broadcast's EXTRA_BOND_STATE is also
                        // BOND_BONDED while the controller is idle, or the controller is connected
                        // to this device, whether busy or not. A missing extra reads as 0, which
                        // never equals BOND_BONDED, so only the connected case can pass then.
                        BluetoothDevice.BOND_BONDED -> if ((intent.getIntExtra(
                                BluetoothDevice.EXTRA_BOND_STATE,
                                0
                            ) == BluetoothDevice.BOND_BONDED && !delegate.isBusy()) ||
                            delegate.isConnectedTo(device)
                        ) {
                            delegate.navigate(
                                ChangeStateAction(device = device, state = ServiceState.BONDED)
                            )
                        }
                        // A lost bond matters only for the device the controller is connected to;
                        // bond removal on any other device is ignored.
                        BluetoothDevice.BOND_NONE -> if (delegate.isConnectedTo(device)) {
                            Sentry.captureMessage(
                                "Programmed device is not bond - name: ${device.name}, uuids: ${device.uuids}, " +
                                    "bondState: ${device.bondState}"
                            )
                            // The reason is read through its raw extra key. A missing value reads
                            // as -1, so only an explicit 0 takes this branch, which shows a
                            // bonding error and disbands instead of unpairing.
                            if (intent.getIntExtra("android.bluetooth.device.extra.REASON", -1) == 0) {
                                // this seems to be a problem where devices are technically connected yet OS seems to
                                // be not aware of it
                                Sentry.captureMessage(
                                    "reason = 0 seems to be a problem where devices are technically connected yet OS seems to be" +
                                        " not aware of it"
                                )
                                delegate.showMessage(ErrorMessage(R.string.error_bonding_issue))
                                delegate.navigate(
                                    ChangeStateAction(
                                        device = device,
                                        state = ServiceState.DISBAND
                                    )
                                )
                            } else {
                                // If the bond dropped straight out of BONDING, it is treated as a
                                // failed bond: it is reported and a failure message is shown.
                                // Either way, navigation then goes to UNPAIR.
                                if (intent.getIntExtra(
                                        BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                        -1
                                    ) == BluetoothDevice.BOND_BONDING
                                ) {
                                    Sentry.captureMessage(
                                        "EXTRA_PREVIOUS_BOND_STATE == ${BluetoothDevice.BOND_BONDING}, name: ${device.name}" +
                                            ", uuids: ${device.uuids}, bondState: ${device.bondState} "
                                    )
                                    delegate.showMessage(ErrorMessage(R.string.error_fail_to_bond))
                                }

                                delegate.navigate(
                                    ChangeStateAction(
                                        device = device,
                                        state = ServiceState.UNPAIR
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
