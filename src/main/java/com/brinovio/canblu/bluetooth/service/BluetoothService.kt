/*
 * Runs an Android Service that owns a ServiceManager and forwards screen requests, commands and
 * state changes to it through sendAction. onCreate builds the ServiceManager, configures BLE
 * advertising and the GATT server on its connectionController, registers a bond and adapter state
 * receiver and takes a partial wake lock. onDestroy releases these again. onStartCommand turns
 * incoming intents into ChangeStateAction values. Clients bound in the same process reach the
 * instance through LocalBinder.
 */
package com.brinovio.canblu.bluetooth.service

import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.delegates.ServiceState

import app.bluetooth.action.ChangeStateAction
import app.bluetooth.action.NotifyAction
import app.bluetooth.gatt.ScreenController
import app.bluetooth.manager.ServiceManager
import app.bluetooth.messages.Message
import app.bluetooth.receiver.BluetoothStateReceiver
import ble.peripheral.advertising.ExtendedAdvertiseCallback
import ble.peripheral.advertising.LegacyAdvertiseCallback
import ble.peripheral.gatt.GattServerCallbackImpl
import ble.peripheral.gatt.ImmoService

class BluetoothService : Service(), ScreenController {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    lateinit var bluetoothManager: BluetoothManager
    lateinit var bluetoothAdapter: BluetoothAdapter
    lateinit var wakeLock: PowerManager.WakeLock
    lateinit var stateReceiver: BluetoothStateReceiver

    val binder = LocalBinder()
    lateinit var serviceManager: ServiceManager

    override fun showMessage(screenMessage: Message) {
        serviceManager.postMessage(screenMessage)
    }

    /**
     * Busy whenever any bonded device address is stored, whichever device it is.
     */
    override fun isBusy(): Boolean {
        return serviceManager.deviceStorage.bondedDevice != null
    }

    override fun showNotification(notification: Notification) {
        // Always uses notification id 1, so each call replaces the same foreground notification.
        startForeground(1, notification)
    }

    override fun isConnectedTo(device: BluetoothDevice?): Boolean {
        // False when nothing is bonded; a null device gives a null address, which never equals a
        // stored one.
        return if (serviceManager.deviceStorage.bondedDevice != null) {
            serviceManager.deviceStorage.bondedDevice == device?.address
        } else false
    }

    override fun dismiss() {
        // Removes the foreground notification before stopping, and onDestroy then runs the
        // cleanup.
        stopForeground(true)
        stopSelf()
    }

    override fun navigate(action: ChangeStateAction) {
        serviceManager.sendAction(action)
    }

    /**
     * Commands go through the action queue as a NotifyAction, the same path as state changes.
     */
    fun sendCommand(commandType: CommandType, deviceNumber: Int) {
        serviceManager.sendAction(NotifyAction(commandType, deviceNumber))
    }

    fun setSearchEnabled(enabled: Boolean) {
        // Sets the same paired flag that onStartCommand sets to true for START and to false for a
        // null intent.
        serviceManager.paired = enabled
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Must be built before the blocks below, since they configure objects reached through
        // serviceManager.connectionController.
        serviceManager = ServiceManager(
            context = this,
            delegate = this,
            bluetoothAdapter = bluetoothAdapter,
            bluetoothManager = bluetoothManager
        )

        with(serviceManager.connectionController.advertiseState) {
            buildAdvData()
            // The scan response leaves out the device name.
            advScanResponse = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .build()
            // On API 26 and above the extended advertising set callback is used, and below it the
            // legacy callback, so only one of the two callback fields is set.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                    advSetCallback = ExtendedAdvertiseCallback(serviceManager)
                else -> advCallback = LegacyAdvertiseCallback(serviceManager)
            }
            advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        }

        // The server callback reports to the GATT server manager itself
        with(serviceManager.connectionController.gattManager) {
            immoService = ImmoService()
            serverCallback = GattServerCallbackImpl(this)
            service = immoService?.service
        }

        // The receiver gets this service and hears bond state changes and adapter on or off
        // changes; onDestroy must unregister it.
        stateReceiver = BluetoothStateReceiver(this)
        val filter = IntentFilter()
            .apply {
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            }
        registerReceiver(stateReceiver, filter)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off; it is acquired with no
        // timeout and held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seo:SEO_WAKELOCK")
            .apply { acquire() }
    }

    override fun onDestroy() {
        // Teardown mirrors onCreate: release the wake lock, cancel pending ServiceManager jobs,
        // unregister the receiver and drop foreground status.
        wakeLock.release()
        serviceManager.cancelPendingJobs()
        unregisterReceiver(stateReceiver)
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every non-null result is passed to sendAction; a null result sends nothing.
        val stateAction = if (intent != null) {
            when (intent.action) {
                BluetoothServiceAction.START.id -> {
                    serviceManager.paired = true
                    ChangeStateAction(null, ServiceState.SEARCHING)
                }
                BluetoothServiceAction.DISBAND.id -> ChangeStateAction(null, ServiceState.DISBAND)
                // Other actions leave the state unchanged
                else -> null
            }
        } else {
            // A null intent comes when the system restarts the sticky service, so the search
            // restarts with paired set to false.
            serviceManager.paired = false
            ChangeStateAction(null, ServiceState.SEARCHING)
        }
        if (stateAction != null) {
            serviceManager.sendAction(stateAction)
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY
    }

    /**
     * Returns the running service itself, so bound clients call methods such as sendCommand
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothService
            get() = this@BluetoothService
    }
}
