/*
 * Carries one received frame's bytes into ReceiveManager's processing queue.
 */
package app.bluetooth.query

data class CollectAction(val byteArray: ByteArray)
