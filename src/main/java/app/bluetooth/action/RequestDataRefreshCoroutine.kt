/*
 * Every 45 seconds, until the coroutine is cancelled, requests a DEVICES notify for device 0 if
 * connectedCheck returns true.
 */
package app.bluetooth.action

import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import kotlinx.coroutines.delay

suspend fun CommunicationManager.requestDataRefresh(connectedCheck: () -> Boolean) {
    while (true) {
        delay(45000)
        if (connectedCheck())
            request(NotifyAction(CommandType.DEVICES, 0), null)
    }
}
