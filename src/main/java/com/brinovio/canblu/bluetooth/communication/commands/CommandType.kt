/*
 * Lists the kinds of command a caller can request; BluetoothService.sendCommand wraps one, with a
 * device number, in a NotifyAction.
 */
package com.brinovio.canblu.bluetooth.communication.commands

import androidx.annotation.Keep

@Keep
enum class CommandType {
    ALL_DATA,
    DEVICES,
    ENABLE_SERVICE_MODE,
    PROGRAM_REMOTE,
    REMOVE_PINCODE,
    REMOVE_DEVICE_FROM_CENTRAL,
    CHECK_CONNECTION,
    CAN_BUS_DATA,
    GET_STATUS,
    PROGRAM_DATA_TO_CENTRAL,
    PROGRAM_REMOTE_DEVICE_NUMBER;

}
