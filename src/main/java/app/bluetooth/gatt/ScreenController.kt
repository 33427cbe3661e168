package app.bluetooth.gatt

import android.app.Notification
import android.bluetooth.BluetoothDevice
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.messages.Message

interface ScreenController {
    fun showMessage(message: Message)
    fun isBusy(): Boolean
    fun showNotification(notification: Notification)
    /**
     * Takes GattCallback's nullable device as it is; a null device is never the connected one.
     */
    fun isConnectedTo(device: BluetoothDevice?): Boolean
    fun dismiss()
    fun navigate(action: ChangeStateAction)
}
