/*
 * Action carrying received data chunks and whether their CRC check passed.
 */
package app.bluetooth.action

data class ReceiveAction(val data: List<ByteArray>, val crcValid: Boolean) : StateAction()
