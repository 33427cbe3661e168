/*
 * Interface the main screen implements so other code can report connection changes and ask it to
 * update devices, scanning, service mode, dialogs and state.
 */
package app.canbus.client.view.activities.main

interface MainActivityView {
  fun onConnectionLost()
  fun onConnectionEstablished()
  fun removePincode()
  fun removeDevice(deviceNumber: Int, isSmartphone: Boolean, isConnected: Boolean)
  fun stopScanning()
  fun startScanning()
  fun showDialogMessage(messageId: Int)
  fun disconnect()
  fun connect()
  fun setServiceMode(isEnabled: Boolean)
  fun programRemote()
  fun requestServiceMode(isEnabled: Boolean)
  fun hideProgressDialog()
  fun refreshState()
}
