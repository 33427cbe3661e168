/*
 * Turns a CommandType into its unframed payload bytes by appending two-byte data codes, zero
 * padding, four-byte program numbers or fixed markers, all from ProtocolBytes, to one list that
 * starts empty. Multi-byte values are little-endian, with the low byte first, as ProtocolBytes
 * writes them.
 */
package app.comm.action.bytes

import app.comm.action.bytes.ProtocolBytes.END_MARKER
import app.comm.action.bytes.ProtocolBytes.MARKER
import app.comm.action.bytes.ProtocolBytes.PADDING
import app.comm.action.bytes.ProtocolBytes.commandDataBytes
import app.comm.action.bytes.ProtocolBytes.intBytes
import app.comm.action.bytes.ProtocolBytes.programBytes
import app.constants.MagicBytes
import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.communication.commands.ProgramNumber

/**
 * Builds the payload for a command; i is read only by REMOVE_DEVICE_FROM_CENTRAL and
 * PROGRAM_REMOTE_DEVICE_NUMBER, and other branches ignore it.
 */
object CommandBytesBuilder {
fun commandBytes(command: CommandType, i: Int): List<Byte> {
    val commandBytes = mutableListOf<Byte>()
    when (command) {
        // Two bytes per CommandData entry, in the enum's declaration order.
        CommandType.ALL_DATA -> CommandData.values().forEach {
            commandBytes.addAll(commandDataBytes(it))
        }

        // Yields 22 bytes: the STATUS code, then the ten codes from the list below.
        CommandType.DEVICES -> {
            commandBytes.addAll(commandDataBytes(CommandData.STATUS))
            listOf(
                CommandData.STATUS,
                CommandData.BASE,
                CommandData.ID_1,
                CommandData.ID_2,
                CommandData.ID_3,
                CommandData.ID_4,
                CommandData.ID_5,
                CommandData.ID_6,
                CommandData.ID_7,
                CommandData.ID_8
            ).forEach {
                commandBytes.addAll(
                    commandDataBytes(it)
                )
            }
        }

        // Program-setting layout shared by later branches: 2 zero bytes, the 2-byte GET_SET_PRG
        // code, the byte 6, 2 more zero bytes, then a 4-byte program number, for 11 bytes in all.
        CommandType.ENABLE_SERVICE_MODE -> {
            commandBytes.addAll(PADDING)
            commandBytes.addAll(commandDataBytes(CommandData.GET_SET_PRG))
            commandBytes.add(6)
            commandBytes.addAll(
                PADDING
            )
            commandBytes.addAll(programBytes(ProgramNumber.SERVICE_REQUEST))
        }

        CommandType.PROGRAM_REMOTE -> {
            commandBytes.addAll(PADDING)
            commandBytes.addAll(commandDataBytes(CommandData.GET_SET_PRG))
            commandBytes.add(6)
            commandBytes.addAll(
                PADDING
            )
            commandBytes.addAll(programBytes(ProgramNumber.PROGRAM_REMOTE))
        }

        CommandType.REMOVE_PINCODE -> {
            commandBytes.addAll(PADDING)
            commandBytes.addAll(commandDataBytes(CommandData.GET_SET_PRG))
            commandBytes.add(6)
            commandBytes.addAll(
                PADDING
            )
            commandBytes.addAll(programBytes(ProgramNumber.REMOVE_PINCODE))
        }

        // Offsets the program number by i - 1, so i = 1 sends REMOVE_DEVICE_FROM_CENTRAL's own
        // value, i = 3 sends that value plus 2, and i = 0 sends it minus 1.
        CommandType.REMOVE_DEVICE_FROM_CENTRAL -> {
            commandBytes.addAll(PADDING)
            commandBytes.addAll(commandDataBytes(CommandData.GET_SET_PRG))
            commandBytes.add(6)
            commandBytes.addAll(
                PADDING
            )
            commandBytes.addAll(
                intBytes(ProgramNumber.REMOVE_DEVICE_FROM_CENTRAL.value + (i - 1))
            )
        }

        // Fixed 4-byte command with no CommandData code: 0xFE, 0xFF, then END_MARKER and MARKER,
        // which are FF and E9.
        CommandType.CHECK_CONNECTION -> {
            commandBytes.add(0xFE.toByte())
            commandBytes.add(0xFF.toByte())
            commandBytes.add(END_MARKER.toByte())
            commandBytes.add(MARKER.toByte())
        }

        // Six bytes: the codes for program type, CPU and program date.
        CommandType.CAN_BUS_DATA -> {
            listOf(
                CommandData.PROGRAM_TYPE,
                CommandData.CPU,
                CommandData.PROGRAM_DATE
            ).forEach {
                commandBytes.addAll(
                    commandDataBytes(it)
                )
            }
        }

        CommandType.GET_STATUS -> {
            commandBytes.addAll(commandDataBytes(CommandData.STATUS))
        }

        // Puts MagicBytes.magicBytes between a 0xFE 0x01 prefix and an END_MARKER, MARKER tail, so
        // the length is the magic array's length plus 4.
        CommandType.PROGRAM_DATA_TO_CENTRAL -> {
            commandBytes.add(0xFE.toByte())
            commandBytes.add(0x01)
            commandBytes.addAll(MagicBytes.magicBytes)
            commandBytes.add(END_MARKER.toByte())
            commandBytes.add(MARKER.toByte())
        }

        // Same 11-byte layout as the program-setting branches, but the 4-byte number is i itself,
        // with no base value added.
        CommandType.PROGRAM_REMOTE_DEVICE_NUMBER -> {
            commandBytes.addAll(PADDING)
            commandBytes.addAll(commandDataBytes(CommandData.GET_SET_PRG))
            commandBytes.add(6)
            commandBytes.addAll(
                PADDING
            )
            commandBytes.addAll(intBytes(i))
        }
    }
    return commandBytes
}
}
