package app.canbus.client.bluetooth.utils.extensions

import android.content.Intent
import com.brinovio.canblu.bluetooth.service.BluetoothService
import com.brinovio.canblu.bluetooth.service.BluetoothServiceAction
import com.brinovio.canblu.view.activities.main.MainActivity

/**
 * Starts BluetoothService with the START action (or DISBAND with disband set) and binds the
 * activity to it. The binding does not keep the service alive, so one that stops itself is destroyed
 * and the next start creates a new one.
 */
fun connect(activity: MainActivity, disband: Boolean = false) {
    val action = if (disband) BluetoothServiceAction.DISBAND else BluetoothServiceAction.START
    val intent = Intent(activity, BluetoothService::class.java).setAction(action.id)
    activity.startService(intent)
    activity.bindService(intent, activity.serviceConnection, BluetoothService.DEFAULT_FLAGS)
}
