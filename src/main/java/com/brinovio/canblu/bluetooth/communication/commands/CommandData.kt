/*
 * Pairs each command name with a fixed integer code, and the eight ID entries also carry their
 * index from 1 to 8.
 */
package com.brinovio.canblu.bluetooth.communication.commands

import androidx.annotation.Keep

@Keep
enum class CommandData(val value: Int, val number: Int = -1) {
    STATUS(0x2050),
    BASE(0x2060),
    ID_1(0x2061, 1),
    ID_2(0x2062, 2),
    ID_3(0x2063, 3),
    ID_4(0x2064,4),
    ID_5(0x2065,5),
    ID_6(0x2066,6),
    ID_7(0x2067,7),
    ID_8(0x2068,8),
    PROGRAM_TYPE(0x2420),
    CPU(0x2421),
    PROGRAM_DATE(0x2422),
    GET_SET_PRG(0x2401);

    companion object

}
