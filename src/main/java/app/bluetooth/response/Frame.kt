/*
 * Wraps one received frame; its first byte sets its place in assembly.
 */
package app.bluetooth.response

class Frame(val byteArray: ByteArray)
