/*
 * Receives the GATT server's requests and connection events and hands each one to the
 * GattCallback, which decides write statuses. Read and descriptor-write statuses are worked out
 * here instead. Every response goes through gattDelegate.sendResponse, so that callback decides
 * whether it reaches the device. Connection changes are turned into ServiceState values before
 * they are passed on.
 */
package ble.peripheral.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothProfile
import app.bluetooth.gatt.GattCallback
import com.brinovio.canblu.bluetooth.delegates.ServiceState

class GattServerCallbackImpl(
    val gattDelegate: GattCallback,
) : BluetoothGattServerCallback() {

    override fun onCharacteristicReadRequest(
        device: BluetoothDevice?,
        requestId: Int,
        offset: Int,
        characteristic: BluetoothGattCharacteristic?
    ) {
        super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
        // Offset 0 answers GATT_SUCCESS with the stored value; any other offset answers
        // GATT_INVALID_OFFSET with no value.
        gattDelegate.sendResponse(
            device = device,
            requestId = requestId,
            status = if(offset != 0) BluetoothGatt.GATT_INVALID_OFFSET else BluetoothGatt.GATT_SUCCESS,
            offset = offset,
            value = if(offset == 0) characteristic?.value else null
        )
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice?,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic?,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?
    ) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
        // The delegate's status is used only for the response, which echoes the written value with
        // offset 0 and is skipped when responseNeeded is false.
        gattDelegate.onCharacteristicWrite(
            device = device,
            characteristic = characteristic,
            offset = offset,
            value = value
        ).also {
            if(responseNeeded){
                gattDelegate.sendResponse(
                    device = device,
                    requestId = requestId,
                    status = it,
                    offset = 0,
                    value = value
                )
            }
        }
    }

    override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        // Any non-success status maps to DISBAND whatever newState is. With success, only the
        // connected and disconnected states are passed on, as CONNECTED and RECONNECT; connecting
        // and disconnecting states are ignored.
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(newState == BluetoothProfile.STATE_CONNECTED){
                gattDelegate.onServiceStateChanged(
                    device = device,
                    state = ServiceState.CONNECTED
                )
            }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                gattDelegate.onServiceStateChanged(
                    device = device,
                    state = ServiceState.RECONNECT
                )
            }
        }else{
            gattDelegate.onServiceStateChanged(
                device = device,
                state = ServiceState.DISBAND
            )
        }
    }

    override fun onDescriptorReadRequest(
        device: BluetoothDevice?,
        requestId: Int,
        offset: Int,
        descriptor: BluetoothGattDescriptor?
    ) {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor)
        // Follows the same offset rule as onCharacteristicReadRequest, returning the descriptor's
        // stored value.
        gattDelegate.sendResponse(
            device = device,
            requestId = requestId,
            status = if(offset != 0) BluetoothGatt.GATT_INVALID_OFFSET else BluetoothGatt.GATT_SUCCESS,
            offset = offset,
            value = if(offset == 0) descriptor?.value else null
        )
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice?,
        requestId: Int,
        descriptor: BluetoothGattDescriptor?,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?
    ) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)

        // Stays GATT_REQUEST_NOT_SUPPORTED unless a branch below changes it, for example for the
        // DESCRIPTOR_UUID descriptor of a characteristic without PROPERTY_NOTIFY.
        var responseToSend = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED

        // The uuid is compared with === against the DESCRIPTOR_UUID object, that is by reference;
        // any other descriptor takes the else branch.
        if (descriptor!!.uuid === ImmoService.DESCRIPTOR_UUID) {
            val chr = descriptor.characteristic
            val cccdAllowed = (chr.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0

            if (cccdAllowed) when {
                // Only a two-byte value is checked further; a three-byte write answers
                // GATT_INVALID_ATTRIBUTE_LENGTH and leaves the stored value unchanged.
                value!!.size != 2 -> {
                    responseToSend = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
                }
                value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) -> {
                    responseToSend = gattDelegate.onNotificationToggled(device, chr, false)
                    // The value is stored whatever status onNotificationToggled returned.
                    descriptor.value = value
                }
                value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) -> {
                    responseToSend = gattDelegate.onNotificationToggled(device, chr, true)
                    descriptor.value = value
                }
                else -> { /* any other value stays unsupported */ }
            }
        } else {
            // Any other descriptor stores the written value as it is and reports GATT_SUCCESS.
            descriptor.value = value
            responseToSend = BluetoothGatt.GATT_SUCCESS
        }

        if (responseNeeded) {
            // Descriptor-write responses carry no value.
            gattDelegate.sendResponse(
                device = device,
                requestId = requestId,
                status = responseToSend,
                offset = 0,
                value = null
            )
        }
    }

    /**
     * Only calls the base method; nothing here follows up on sent notifications.
     */
    override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
        super.onNotificationSent(device, status)
    }
}
