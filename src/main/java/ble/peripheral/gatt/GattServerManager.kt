/*
 * Serves as the GattCallback for GattServerCallbackImpl and keeps, in connectedDevice, the one
 * central this peripheral talks to. restoreBondedDevice fills that field from the bonded devices,
 * and disconnect cancels the connection and clears it. Every write, response and notification is
 * checked against its address. An accepted write becomes either a NotifyAction or raw data for
 * delegate.onDataReceived, and sendCharacteristicUpdate pushes outgoing frames as notifications.
 */
package ble.peripheral.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.action.NotifyAction
import app.bluetooth.response.Frame
import app.bluetooth.gatt.GattCallback
import app.bluetooth.manager.BleServiceDelegate
import app.bluetooth.messages.ErrorMessage
import app.preference.AppPreferences
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.delegates.ServiceState

class GattServerManager(
    val prefs: AppPreferences,
    val delegate: BleServiceDelegate,
) : GattCallback {
    var gattServer: BluetoothGattServer? = null
    var service: BluetoothGattService? = null
    /**
     * When immoService is null, each matchesCharacteristic(...) == false test becomes null ==
     * false, which is false, so the characteristic check is skipped.
     */
    var immoService: ImmoService? = null
    var serverCallback: GattServerCallbackImpl? = null
    var connectedDevice: BluetoothDevice? = null

    /**
     * Guards run in order, and the first one that matches sets the status: wrong device, nonzero
     * offset, empty value, then another characteristic.
     */
    override fun onCharacteristicWrite(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?,
        offset: Int,
        value: ByteArray?
    ): Int = when {
        /* ---------- Guard clauses ---------- */
        connectedDevice!!.address != device!!.address -> {
            BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        }
        offset != 0 -> BluetoothGatt.GATT_INVALID_OFFSET
        value!!.isEmpty() -> BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
        immoService?.matchesCharacteristic(characteristic) == false -> {
            BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        }

        // A value starting with 0xFF must reach index 4; FF 01 02 03, four bytes, answers
        // GATT_INVALID_ATTRIBUTE_LENGTH.
        value[0] == 0xFF.toByte() && value.size < 5 -> {
            BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
        }
        // deviceNumber is byte 4 plus one, with the byte read as signed: 02 gives 3, and 80 gives
        // -127.
        value[0] == 0xFF.toByte() -> {
            delegate.sendAction(
                NotifyAction(
                    commandType  = CommandType.PROGRAM_DATA_TO_CENTRAL,
                    deviceNumber = value[4] + 1
                )
            )
            BluetoothGatt.GATT_SUCCESS
        }
        else -> {
            delegate.onDataReceived(value)
            BluetoothGatt.GATT_SUCCESS
        }
    }

    /**
     * Only a characteristic that fails the ImmoService match gets GATT_FAILURE; no device check is
     * made here.
     */
    override fun onCharacteristicRead(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?
    ): Int =
        if (immoService?.matchesCharacteristic(characteristic!!) == false)
            BluetoothGatt.GATT_FAILURE
        else BluetoothGatt.GATT_SUCCESS

    override fun sendResponse(
        device: BluetoothDevice?,
        requestId: Int,
        status: Int,
        offset: Int,
        value: ByteArray?
    ) {
        // Responses go only to connectedDevice; with none set, every response is dropped.
        if (connectedDevice == null || connectedDevice?.address != device?.address) return
        gattServer?.sendResponse(device!!, requestId, status, offset, value)
    }

    override fun onServiceStateChanged(device: BluetoothDevice?, state: ServiceState) {
        // For CONNECTED, a known connectedDevice becomes BONDED only when the addresses match and
        // the device is bonded; otherwise nothing is sent. With no connectedDevice but a saved
        // address, the error and DISBAND follow; with neither, nothing happens.
        when (state) {

            ServiceState.CONNECTED -> {
                /* connection established – check whether it belongs to the bonded device */
                when {
                    /* 1) known bonded central */
                    connectedDevice != null -> {
                        if (connectedDevice!!.address == device!!.address &&
                            connectedDevice!!.bondState == BluetoothDevice.BOND_BONDED) {

                            delegate.sendAction(
                                ChangeStateAction(device, ServiceState.BONDED)
                            )
                        }
                    }
                    /* 2) no bonded device available, but an address is saved in the preferences */
                    prefs.bondedDevice != null -> {
                        delegate.postMessage(ErrorMessage(R.string.error_gatt_disconnected))
                        delegate.sendAction(
                            ChangeStateAction(device, ServiceState.DISBAND)
                        )
                    }
                }
            }

            else -> {
                // The DISBAND error is posted for any device, while the state itself is forwarded
                // only for connectedDevice.
                if (state == ServiceState.DISBAND) {
                    delegate.postMessage(ErrorMessage(R.string.error_gatt_disconnected))
                }
                if (connectedDevice != null && connectedDevice!!.address == device!!.address) {
                    delegate.sendAction(
                        ChangeStateAction(device, state)
                    )
                }
            }
        }
    }

    override fun onNotificationToggled(
        device: BluetoothDevice?,
        characteristic: BluetoothGattCharacteristic?,
        isEnabled: Boolean
    ): Int = when {
        // Checked in order: another characteristic fails, then disabling succeeds. With no
        // connectedDevice, enabling is allowed only while the device is bonding; otherwise only
        // connectedDevice may enable.
        immoService?.matchesCharacteristic(characteristic!!) == false -> BluetoothGatt.GATT_FAILURE
        // Turning notifications off is always accepted.
        !isEnabled -> BluetoothGatt.GATT_SUCCESS
        connectedDevice == null -> {
            if (device?.bondState == BluetoothDevice.BOND_BONDING) BluetoothGatt.GATT_SUCCESS
            else               BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        }
        connectedDevice!!.address != device!!.address -> BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        else -> BluetoothGatt.GATT_SUCCESS
    }

    fun disconnect() {
        if (connectedDevice != null) {
            gattServer?.cancelConnection(connectedDevice)
            connectedDevice = null
        }
    }

    /**
     * A saved address that is no longer among the adapter's bonded devices leaves connectedDevice
     * null.
     */
    fun restoreBondedDevice(adapter: BluetoothAdapter) {
        val saved = prefs.bondedDevice

        if (saved != null) {
            /* ---------- 1) reuse the bonded device saved in the preferences ---------- */
            connectedDevice = adapter.bondedDevices.firstOrNull { it.address == saved }
        } else {
            /* ---------- 2) take the first bonded "CAN Immo" device and save its address ---------- */
            for (device in adapter.bondedDevices) {
                // Null names and names shorter than eight characters are skipped; the first device
                // whose name starts with the fixed prefix is taken and its address saved.
                val nameOk = device.name?.let { name ->
                    name.length >= 8 && name.substring(0, 8) == "CAN Immo"
                } ?: false

                if (nameOk) {
                    connectedDevice = device
                    prefs.bondedDevice = device.address
                    break
                }
            }
        }
    }

    suspend fun sendCharacteristicUpdate(command: Frame?) {
        val value = command?.byteArray
        // Nothing is sent for a null or empty frame, when there is no connectedDevice, or when
        // there is no immoService.
        if (value == null || value.isEmpty()) return
        val device = connectedDevice ?: return
        val immo   = immoService      ?: return

        immo.characteristic.value = value
        // The value is stored on the characteristic first because notifyCharacteristicChanged
        // sends the characteristic's current value; false requests a notification rather than an
        // indication.
        gattServer?.notifyCharacteristicChanged(device, immo.characteristic, false)
    }
}
