package com.brinovio.canblu.bluetooth.communication.commands

import androidx.annotation.Keep

/**
 * Program numbers written to GET_SET_PRG. REMOVE_DEVICE_FROM_CENTRAL is the first of eight, one a
 * device number.
 */
@Keep
enum class ProgramNumber(val value: Int) {
    SERVICE_REQUEST(101),
    PROGRAM_REMOTE(102),
    REMOVE_PINCODE(103),
    REMOVE_DEVICE_FROM_CENTRAL(111)
}
