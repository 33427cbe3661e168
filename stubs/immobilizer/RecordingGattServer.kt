// Part of the stand-in for the immobilizer device (not a rebuild of it), written from the app's own
// GattServerManager.sendCharacteristicUpdate: Robolectric 4.18.1's ShadowBluetoothGattServer has no
// notifyCharacteristicChanged, so this shadow records what the app notifies, for ImmobilizerStandIn to read.
package stubs.immobilizer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
    val notified = mutableListOf<ByteArray>()

    @Implementation
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
        notified += characteristic.value.copyOf()
        return true
    }
}
