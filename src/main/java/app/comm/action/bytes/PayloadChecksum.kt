package app.comm.action.bytes

/**
 * The frames' checksum: CRC-16 (polynomial 0xA001 reflected, start 0xFFFF) over the payload,
 * low byte first like the rest of the protocol.
 */
object PayloadChecksum {
    fun calculateChecksum(bytes: List<Byte>): List<Byte> {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return ProtocolBytes.shortBytes(crc)
    }
}
