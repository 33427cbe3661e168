/*
 * Header fields, received frames and joined bytes shared by response types.
 */
package app.bluetooth.response

abstract class ResponseBase {
    var payloadLength: Byte = 0
    var rawBytes = mutableListOf<Byte>()
    var checksum = mutableListOf<Byte>()
    var frames = mutableListOf<Frame>()
}
