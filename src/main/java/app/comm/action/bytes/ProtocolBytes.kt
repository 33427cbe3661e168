/*
 * Wire-format helpers: little-endian packing of 16- and 32-bit values, padding and marker
 * constants, decoding of a set-bit mask and a three-byte date; CommandBytesBuilder builds its
 * payloads from these.
 */
package app.comm.action.bytes

import app.comm.util.HexFormat
import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.communication.commands.ProgramNumber

object ProtocolBytes {

    val PADDING = listOf<Byte>(0, 0)

    val MARKER = 0xE9
    val END_MARKER = 0xFF

    fun programBytes(
        program: ProgramNumber,
        i: Int = 0
    ): List<Byte> {
        return intBytes(
            program.value + i
        )
    }

    fun commandDataBytes(commandData: CommandData) = shortBytes(commandData.value)

    // 1-based positions of the set bits, lowest bit first
    fun setBitIndices(b1: Byte): List<Int> {
        val list = mutableListOf<Int>()
        var b = b1
        // Eight shifts cover one byte: 0x05 gives [1, 3] and 0x80 gives [8], because the
        // sign-extended bits are never reached.
        for (i in 1..8) {
            if ((b.toInt() and 1) != 0) {
                list.add(i)
            }
            b = (b.toInt() shr 1).toByte()
        }
        return list
    }

    /**
     * Joins the HexFormat output for bytes 0, 1 and 2 with slashes after a "20" prefix; an array
     * shorter than 3 bytes makes copyOfRange throw.
     */
    fun formatDate(byteArray: ByteArray): String {
        return "20${
            HexFormat.format(
                byteArray.copyOfRange(0, 1)
            )
        }/${
            HexFormat.format(
                byteArray.copyOfRange(1, 2)
            )
        }/${
            HexFormat.format(
                byteArray.copyOfRange(2, 3)
            )
        }"
    }

    /**
     * Keeps only the low 16 bits, low byte first: 0x1234 becomes [0x34, 0x12].
     */
    fun shortBytes(i: Int) = listOf(
        (i and 255).toByte(),
        (i shr 8 and 255).toByte()
    )

    fun intBytes(i: Int) = listOf(
        (i and 255).toByte(),
        (i shr 8 and 255).toByte(),
        (i shr 16 and 255).toByte(),
        (i shr 24 and 255).toByte()
    )

    /**
     * Reverses shortBytes for exactly 2 bytes and throws otherwise; the second byte is not masked,
     * so a value of 0x80 or more makes the result negative.
     */
    fun bytesToInt(commandValue: List<Byte>) = if (commandValue.size == 2) {
        (commandValue[0].toInt() and 0xFF) + (commandValue[1].toInt() shl 8)
    } else {
        throw Exception("Bytes count does not match")
    }
}
