/*
 * Builds the primary service the GATT server offers: one characteristic that accepts encrypted
 * writes without response and can notify. It carries the descriptor whose two-byte value the
 * server checks when notifications are toggled.
 */
package ble.peripheral.gatt

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import ble.peripheral.advertising.BleUuids
import java.util.UUID

class ImmoService {

    var service = BluetoothGattService(
        BleUuids.SERVICE_UUID,
        BluetoothGattService.SERVICE_TYPE_PRIMARY,
    )

    var characteristic = BluetoothGattCharacteristic(
        BleUuids.CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
    )

    /**
     * The descriptor starts as two zero bytes and is attached before the characteristic is added
     * to the service.
     */
    init {
        val descriptor = BluetoothGattDescriptor(
            DESCRIPTOR_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or
                    BluetoothGattDescriptor.PERMISSION_WRITE
        )
        descriptor.value = byteArrayOf(0x00, 0x00)
        characteristic.addDescriptor(descriptor)
        service.addCharacteristic(characteristic)
    }

    /**
     * Compares by UUID, so a null char gives false.
     */
    fun matchesCharacteristic(char: BluetoothGattCharacteristic?): Boolean =
        char?.uuid == characteristic.uuid

    companion object {
        val DESCRIPTOR_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
