/*
 * Opens one GATT server through GattServerManager and starts or stops BLE advertising with the
 * data and callbacks held in AdvertiseState. gattServerOpen and isAdvertising make repeated open
 * and start calls do nothing until close() or stopAdvertising() clears them. From API 26, starting
 * uses an advertising set that reports to ExtendedAdvertiseCallback; below that, it uses the
 * legacy call that reports to LegacyAdvertiseCallback.
 */
package ble.peripheral

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.Build
import app.bluetooth.manager.BleServiceDelegate
import app.preference.AppPreferences
import ble.peripheral.advertising.AdvertiseState
import ble.peripheral.gatt.GattServerManager

class AdvertisingController(
    prefs: AppPreferences,
    serviceRequestDelegate: BleServiceDelegate
) {

    var isAdvertising  = false
    var gattServerOpen = false
    var advertiseState = AdvertiseState()
    /**
     * Also the GattCallback that serverCallback reports to; openGattServer reads its gattServer,
     * service and serverCallback fields.
     */
    var gattManager    = GattServerManager(prefs, serviceRequestDelegate)

    /* ───────── Lifecycle ───────── */

    fun close() {
        gattManager.gattServer?.close()
        gattServerOpen = false
    }

    fun openGattServer(
        context: Context,
        bluetoothManager: BluetoothManager
    ) {
        // The flag is set before the server is opened and stays set even if openGattServer returns
        // null, so later calls do nothing until close() clears it.
        if (!gattServerOpen) {
            gattServerOpen = true
            gattManager.apply {
                gattServer = bluetoothManager.openGattServer(context, serverCallback)?.apply {
                    removeService(service)
                    addService(service)
                }
            }
        }
    }

    /* ───────── Advertising ───────── */

    fun startAdvertising(level: Int) {
        if (isAdvertising) return

        // Maps a legacy AdvertiseSettings power constant to an advertising-set power value; LOW
        // uses a fixed value, and HIGH or any unrecognised level falls through to TX_POWER_HIGH.
        val txPowerLevel = when (level) {
            AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW -> AdvertisingSetParameters.TX_POWER_ULTRA_LOW
            AdvertiseSettings.ADVERTISE_TX_POWER_LOW       -> -14
            AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM    -> AdvertisingSetParameters.TX_POWER_MEDIUM
            else                                           -> AdvertisingSetParameters.TX_POWER_HIGH
        }
        // Set before starting, so a start that fails through its callback still leaves the flag
        // true until stopAdvertising().
        isAdvertising = true

        // Must run before either start call, since both read advData; advScanResponse and the two
        // callbacks are lateinit and must already be assigned.
        advertiseState.buildAdvData()            // fills advData

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                advertiseState.advertiser?.startAdvertisingSet(
                    AdvertisingSetParameters.Builder()
                        .setConnectable (true)
                        .setLegacyMode  (true)
                        .setScannable   (true)
                        .setInterval    (AdvertisingSetParameters.INTERVAL_LOW)
                        .setTxPowerLevel(txPowerLevel)
                        .build(),
                    advertiseState.advData,
                    advertiseState.advScanResponse,
                    null,                           // AdvertisingPeriodicParameters
                    null,                           // AdvertiseConfig
                    advertiseState.advSetCallback
                )
            } catch (e: Exception) {
                // A start that throws is reported as a failed start.
                isAdvertising = false
                // Runs the failure path by hand with a null set and power 0, so the user sees the
                // same error and state change as for an asynchronous failure.
                advertiseState.advSetCallback.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
            }
        } else {
            // The legacy path passes level through unchanged, since it already is an
            // AdvertiseSettings constant.
            advertiseState.advSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel (level)
                .setConnectable  (true)
                .build()

            try {
                advertiseState.advertiser?.startAdvertising(
                    advertiseState.advSettings,
                    advertiseState.advData,
                    advertiseState.advScanResponse,
                    advertiseState.advCallback
                )
            } catch (e: Exception) {
                isAdvertising = false
                advertiseState.advCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
            }
        }
    }

    fun stopAdvertising() {
        advertiseState.run {
            // Uses the same version test as startAdvertising, so the stop call and its callback
            // match the ones used to start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                advertiser?.stopAdvertisingSet(advSetCallback)
            } else {
                advertiser?.stopAdvertising(advCallback)
            }
        }
        isAdvertising = false
    }
}
