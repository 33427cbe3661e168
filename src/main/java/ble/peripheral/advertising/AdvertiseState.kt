/*
 * Holds the settings, payloads, callbacks and advertiser that AdvertisingController reads when
 * starting and stopping advertising; each lateinit field must be assigned before its first read.
 */
package ble.peripheral.advertising

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid
import com.brinovio.canblu.config.App

class AdvertiseState {

    lateinit var advSettings:     AdvertiseSettings
    lateinit var advData:         AdvertiseData
    lateinit var advScanResponse: AdvertiseData
    lateinit var advSetCallback:  ExtendedAdvertiseCallback
    lateinit var advCallback:     LegacyAdvertiseCallback
    var advertiser: BluetoothLeAdvertiser? = null

    /* ---------- Helper ---------- */
    fun buildAdvData() {
        // A null App.appHelper also counts as no bonded device; in that case both service UUIDs
        // are advertised, otherwise only SERVICE_UUID.
        advData = if (App.appHelper?.bondedDevice == null) {
            AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(BleUuids.SERVICE_UUID))
                .addServiceUuid(ParcelUuid(BleUuids.SHORT_SERVICE_UUID))
                .build()
        } else {
            AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(BleUuids.SERVICE_UUID))
                .build()
        }
    }
}
