/*
 * After a three-second wait, calls connect when a bonded device exists and navEnabled was set, but
 * only if no Bluetooth service exists yet or the adapter is off.
 */
package app.canbus.client.view.activities.main

import android.bluetooth.BluetoothAdapter
import app.canbus.client.bluetooth.utils.extensions.connect
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.activities.main.MainActivity
import kotlinx.coroutines.delay

suspend fun DelayedServiceStartTask(activity: MainActivity) {
  // This is read before the delay, so changes to navEnabled during the wait are ignored.
  val autoConnect = activity.navEnabled
  delay(3000L)

  when {
    App.appHelper?.bondedDevice != null && activity.bluetoothService == null && autoConnect -> {
      connect(activity, false)
    }
    App.appHelper?.bondedDevice != null && activity.bluetoothService != null -> {
      val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
      if (!bluetoothAdapter.isEnabled && autoConnect) {
        connect(activity, false)
      }
    }
  }
}
