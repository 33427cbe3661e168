/*
 * Declares the events a GATT server hands over: characteristic writes carrying an offset and
 * value, reads, notification toggles and service-state changes, plus sendResponse for answering a
 * request by its id with a status, offset and value.
 */
package app.bluetooth.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import com.brinovio.canblu.bluetooth.delegates.ServiceState

/**
 * Every parameter but the state is nullable, so implementations must cope with null devices,
 * characteristics and byte arrays.
 */
interface GattCallback {
    /**
     * The Int result has the same type as sendResponse's status, as do the read and notification
     * handlers' results.
     */
    fun onCharacteristicWrite(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?,
        offset: Int,
        value: ByteArray?
    ): Int
    fun onCharacteristicRead(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?
    ): Int
    fun sendResponse(
        device: BluetoothDevice?,
        requestId: Int,
        status: Int,
        offset: Int,
        value: ByteArray?
    )
    fun onServiceStateChanged(
        device: BluetoothDevice?,
        state: ServiceState
    )
    fun onNotificationToggled(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?,
        isEnabled: Boolean
    ): Int
}
