package app.canbus.client.view.activities.main

/**
 * Callbacks the activity exposes for connection, scanning, dialogs and service mode.
 */
interface MainActivityView {
  fun onConnectionLost()
  fun onConnectionEstablished()
  fun resetDeviceList()
  fun showStatusMessage(messageId: Int, isProgress: Boolean, isError: Boolean)
  fun stopScanning()
  fun startScanning()
  fun showDialogMessage(messageId: Int)
  fun disconnect()
  fun connect()
  fun setServiceMode(isEnabled: Boolean)
  fun onBluetoothDisabled()
  fun setScanEnabled(isEnabled: Boolean)
  fun hideProgressDialog()
  fun refreshState()
}
