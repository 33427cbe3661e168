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
     * Takes a non-null device, so callers holding GattCallback's nullable device must check it
     * first.
     */
    fun isConnectedTo(device: BluetoothDevice?): Boolean
    fun dismiss()
    fun navigate(action: ChangeStateAction)
}
