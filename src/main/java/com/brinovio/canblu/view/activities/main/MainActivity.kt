/*
 * Binds to BluetoothService on create and, while bound, copies the service's state and data
 * LiveData into MainViewModel. Page actions from MainActivityView become service commands, state
 * actions or start intents, and remote programming and service-mode changes each show a progress
 * dialog. EventBus info and error messages arrive only between onStart and onStop, and are shown
 * as toasts and dialogs. A service-mode request stays pending in serviceModeRequested until a data
 * update reports the requested mode. That update closes the request's dialog and cancels its task.
 */
package com.brinovio.canblu.view.activities.main

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.messages.ErrorMessage
import app.bluetooth.messages.InfoMessage
import app.canbus.client.bluetooth.utils.extensions.connect
import app.canbus.client.view.activities.main.AppDetailsClickListener
import app.canbus.client.view.activities.main.DelayedServiceStartTask
import app.canbus.client.view.activities.main.IgnoreClickListener
import app.canbus.client.view.activities.main.MainActivityView
import app.canbus.client.view.activities.main.MainViewModel
import app.canbus.client.view.activities.main.SettingsClickListener
import app.canbus.client.view.activities.main.ShowProgressDialogTask
import app.canbus.client.view.activities.main.ShowServiceModeProgressDialogTask
import app.canbus.client.view.activities.main.SkipClickListener
import app.canbus.control.CanbusState
import app.crash.CrashReporter
import app.gesture.SwipeGestureListener
import app.gesture.SwipeListener
import app.language.LocaleHelper
import app.service.connection.ConnectionDelegate
import app.service.connection.ServiceConnectionHandler
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.bluetooth.service.BluetoothService
import com.brinovio.canblu.config.App
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The one activity: hosts the navigation graph, starts and binds BluetoothService, passes its
 * state and data to MainViewModel and shows the messages posted on EventBus.
 */
class MainActivity : AppCompatActivity(), MainActivityView, SwipeListener {

    companion object {
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to
         * results carrying it.
         */
        private const val PERMISSIONS_REQUEST = 1
    }

    /**
     * Set from the binder in onConnected and cleared in disconnect; while it is null, sendCommand
     * and the other service calls do nothing.
     */
    var bluetoothService: BluetoothService? = null

    /**
     * Cleared while a device-credential prompt is up, so the delayed start does not reconnect then.
     */
    var navEnabled = true
    var progressDialog: Dialog? = null
    var serviceModeDialog: Dialog? = null
    /**
     * Service mode asked for by requestServiceMode, or null when no request is pending; onData
     * compares each data update against it.
     */
    var serviceModeRequested: Boolean? = null
    val requestTimeoutMillis = 30000L

    lateinit var viewModel: MainViewModel
    private lateinit var gestureDetector: GestureDetector
    /**
     * Delayed start launched on each resume; onPause and stopScanning cancel it.
     */
    private var startTask: Job? = null
    /**
     * Task started with the latest service-mode request; it is cancelled by a newer request or
     * when the data reports the requested mode.
     */
    private var serviceModeTask: Job? = null

    val serviceConnection = ServiceConnectionHandler(object : ConnectionDelegate {
        override fun onConnected(binder: IBinder?) {
            // Binders that are not BluetoothService.LocalBinder are ignored, and bluetoothService
            // then stays as it was.
            val service = (binder as? BluetoothService.LocalBinder)?.service ?: return
            bluetoothService = service
            // Both observers are tied to this activity's lifecycle, so they deliver only while it
            // is at least started. The state goes straight into the view model, while the data
            // goes through onData.
            service.serviceManager.stateFlow.observe(this@MainActivity) { viewModel.serviceState.value = it }
            service.serviceManager.dataFlow.observe(this@MainActivity) { onData(it) }
        }

        // Runs when the binding ends. It removes both observers, so a later onConnected does not
        // stack a second set on top of the first, and then drops the service reference.
        override fun disconnect() {
            bluetoothService?.serviceManager?.let {
                it.stateFlow.removeObservers(this@MainActivity)
                it.dataFlow.removeObservers(this@MainActivity)
            }
            bluetoothService = null
        }
    })

    /**
     * Looked up on every access, so it works only after setContentView has inflated the nav host
     * fragment.
     */
    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun attachBaseContext(newBase: Context) {
        // Falls back to the unchanged context when LocaleHelper returns null.
        super.attachBaseContext(LocaleHelper.createLocalizedContext(newBase) ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the process-wide handler for uncaught exceptions on every create.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter())
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        setContentView(R.layout.activity_main)
        // Applies only on a fresh start, not a restore, and only when a bonded device is stored.
        // The graph is then reassigned so that it starts at the home page instead of its default
        // destination.
        if (savedInstanceState == null && App.appHelper?.bondedDevice != null) {
            navController.graph = navController.graph.apply { startDestination = R.id.homePage }
        }
        gestureDetector = GestureDetector(this, SwipeGestureListener(this))
        // Only binds; no START or DISBAND intent is sent here, so the service's work is started
        // later through connect.
        bindService(Intent(this, BluetoothService::class.java), serviceConnection, BluetoothService.DEFAULT_FLAGS)
        requestBluetoothPermissions()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so messages posted while the activity is stopped
        // are not shown.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Compared with false so that a device without an adapter (null) gets no dialog.
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled == false) {
            AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setMessage(R.string.dialog_bluetooth_disabled)
                .setPositiveButton(R.string.common_ok, SettingsClickListener(this))
                .setNegativeButton(R.string.common_cancel, SkipClickListener)
                .show()
        }
        // A new task on each resume; onPause cancels it, so at most one delayed start runs while
        // resumed.
        startTask = lifecycleScope.launch { DelayedServiceStartTask(this@MainActivity) }
    }

    override fun onPause() {
        startTask?.cancel()
        super.onPause()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Balances the bind made in onCreate.
        unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev)

    override fun onSwipe() {
        // A swipe goes back one destination in the navigation graph.
        navController.navigateUp()
    }

    private fun requestBluetoothPermissions() {
        // Below Android 12 these runtime permissions do not exist, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Only permissions not yet granted are requested; when both are granted, no prompt is
        // shown.
        val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denied permission in this request is enough to show the dialog that leads to
        // the app's details screen.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setMessage(R.string.dialog_permissions_denied)
                .setPositiveButton(R.string.common_ok, AppDetailsClickListener(this))
                .setNegativeButton(R.string.common_cancel, IgnoreClickListener)
                .show()
        }
    }

    private fun onData(data: CanbusState) {
        // Every update is published to the pages first, whatever the pending request.
        viewModel.deviceListState.value = data
        // Example: after requestServiceMode(true), data with serviceMode true closes the dialog
        // and clears the request, while data still reporting false leaves both as they are.
        if (serviceModeRequested != null && data.serviceMode == serviceModeRequested) {
            serviceModeTask?.cancel()
            serviceModeDialog?.dismiss()
            serviceModeDialog = null
            serviceModeRequested = null
        }
    }

    /**
     * Delivered on the main thread, and only while the activity is registered between onStart and
     * onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showInfoMessage(message: InfoMessage) {
        Toast.makeText(this, message.infoMessageRes, Toast.LENGTH_LONG).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showErrorMessage(message: ErrorMessage) {
        showDialogMessage(message.errorMessageRes)
    }

    private fun sendCommand(commandType: CommandType, deviceNumber: Int = 0) {
        // Dropped without effect when the activity is not bound.
        bluetoothService?.sendCommand(commandType, deviceNumber)
    }

    override fun onConnectionLost() {
        // Read by the delayed start, which does not reconnect while this is false.
        navEnabled = false
    }

    override fun onConnectionEstablished() {
        navEnabled = true
    }

    override fun removePincode() {
        sendCommand(CommandType.REMOVE_PINCODE)
    }

    /**
     * Removes the device with the given number from the immobilizer.
     */
    override fun removeDevice(deviceNumber: Int, isSmartphone: Boolean, isConnected: Boolean) {
        sendCommand(CommandType.REMOVE_DEVICE_FROM_CENTRAL, deviceNumber)
    }

    override fun stopScanning() {
        // Only cancels the pending delayed start; a start already delivered to the service is not
        // undone.
        startTask?.cancel()
    }

    override fun startScanning() {
        // Navigates only when not already on the home page, so the page is not pushed onto itself.
        if (navController.currentDestination?.id != R.id.homePage) {
            navController.navigate(R.id.homePage)
        }
    }

    override fun showDialogMessage(messageId: Int) {
        AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setMessage(messageId)
            .setPositiveButton(R.string.common_ok, null)
            .show()
    }

    /**
     * Removes the pairing: the service goes to UNPAIR, forgets the device and stops.
     */
    override fun disconnect() {
        bluetoothService?.navigate(ChangeStateAction(state = ServiceState.UNPAIR))
    }

    /**
     * Boot turned off: the service's work stops.
     */
    override fun connect() {
        setServiceMode(false)
    }

    /**
     * On starts the service's work (START), off stops it (DISBAND).
     */
    override fun setServiceMode(isEnabled: Boolean) {
        // The flag is negated: isEnabled true sends START, false sends DISBAND, and either way the
        // activity binds again.
        connect(this, !isEnabled)
    }

    override fun programRemote() {
        sendCommand(CommandType.PROGRAM_REMOTE)
        // The dialog is shown after the command has been handed to the service.
        showProgress()
    }

    override fun requestServiceMode(isEnabled: Boolean) {
        // Set before the command goes out, so onData can match the answer that reports the new
        // mode.
        serviceModeRequested = isEnabled
        // Any earlier service-mode dialog is closed first, so only one is ever open.
        serviceModeDialog?.dismiss()
        serviceModeDialog = ProgressDialog.show(this, null, getString(
            if (isEnabled) R.string.page_settings_turn_service_mode_on else R.string.page_settings_turn_service_mode_off
        ))
        sendCommand(CommandType.ENABLE_SERVICE_MODE)
        // The previous request's task is cancelled before the new one starts, so only the latest
        // request's task runs.
        serviceModeTask?.cancel()
        serviceModeTask = lifecycleScope.launch { ShowServiceModeProgressDialogTask(this@MainActivity, null) }
    }

    private fun showProgress() {
        // Closes any earlier programming dialog before opening a new one.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(this, null, getString(R.string.page_settings_keychain_programming_info))
        lifecycleScope.launch { ShowProgressDialogTask(this@MainActivity, null) }
    }

    override fun hideProgressDialog() {
        // Nulling the field makes a second call harmless.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Publishes the current data again, so the pages redraw from it.
     */
    override fun refreshState() {
        viewModel.deviceListState.value = viewModel.deviceListState.value
    }

    fun toggleSidebar() {
        // Same as a swipe: goes back one destination.
        navController.navigateUp()
    }
}
