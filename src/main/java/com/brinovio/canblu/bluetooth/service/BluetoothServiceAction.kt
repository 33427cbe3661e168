package com.brinovio.canblu.bluetooth.service

/**
 * Intent actions that BluetoothService.onStartCommand understands.
 */
enum class BluetoothServiceAction(val id: String) {
    START("com.brinovio.canblu.action.START"),
    DISBAND("com.brinovio.canblu.action.DISBAND")
}
