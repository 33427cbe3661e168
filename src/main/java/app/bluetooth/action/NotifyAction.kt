/*
 * Action carrying a command type and device number for a notify request.
 */
package app.bluetooth.action

import com.brinovio.canblu.bluetooth.communication.commands.CommandType

data class NotifyAction(val commandType: CommandType, val deviceNumber: Int) : StateAction()
