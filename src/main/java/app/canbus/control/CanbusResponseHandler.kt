/*
 * Decodes response packets into one shared CanbusState, reading fields at fixed byte offsets, with
 * most payloads starting at byte 3. Each on* handler changes state in place and reads only its own
 * packet. onStatusPacket also rewrites the types of the keychains that onKeychainPacket stores.
 * reset and updateKeychainStates work out each keychain's connection state from connected,
 * deviceNumbers and connectedDevices, so they give current results only after those fields are
 * updated. No handler checks packet length, so a short array throws IndexOutOfBoundsException.
 */
package app.canbus.control

import app.bluetooth.manager.BleServiceDelegate
import app.comm.action.bytes.ProtocolBytes
import app.comm.util.HexFormat
import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.data.Keychain
import com.brinovio.canblu.bluetooth.data.KeychainState
import com.brinovio.canblu.bluetooth.data.KeychainType

class CanbusResponseHandler(val serviceDelegate: BleServiceDelegate) {

    var state: CanbusState = CanbusState()


    fun onProgramDate(responseData: ByteArray) {
        // Bytes 3..5 hold the date and byte 6 the version, so the packet needs at least 7 bytes.
        val bytesList = responseData.copyOfRange(3, 6)
        val date = ProtocolBytes.formatDate(bytesList)
        state.apply {
            programDate = date
            programVersion = HexFormat.format(byteArrayOf(responseData[6]))
        }
    }

    fun onCpu(responseData: ByteArray) {
        // Takes everything from byte 3 to the end; a 3-byte packet gives an empty range and a
        // shorter one throws.
        val str = HexFormat.format(responseData.copyOfRange(3, responseData.size))
        state.cpu = str
    }

    fun onProgramNumber(responseData: ByteArray) {
        val bytesList = responseData.copyOfRange(3, 7)
        val byteList = BleServiceDelegate.ByteListCodec.toByteList(bytesList)
        if (byteList.size != 4) {
            throw Exception("Bytes count does not match")
        }
        // Little-endian, with byte 3 as the lowest byte: 10 27 00 00 (hex) gives 0x10 + 0x27·256 =
        // 16 + 9984 = 10000. Each term is masked to its own 8-bit lane, so no byte spills into
        // another.
        val value = (byteList[0].toLong() and 0xFF) +
                ((byteList[1].toLong() shl 8) and 0xFF00) +
                ((byteList[2].toLong() shl 16) and 0xFF0000) +
                ((byteList[3].toLong() shl 24) and 0xFF000000)
        state.programNumber = value.toString()
    }

    fun onKeychainPacket(responseData: ByteArray) {
        // Layout is bytes 0–1 id and byte 2 zero for an empty slot, then mac 3–8, date 9–11,
        // version 12, type 13, power 14 and battery 15, so a full packet needs 16 bytes.
        val isEmptyKeychain = responseData[2] == 0.toByte()

        if (isEmptyKeychain) {
            val keychainId = ProtocolBytes.bytesToInt(BleServiceDelegate.ByteListCodec.toByteList(responseData.copyOfRange(0, 2)))
            // Map.replace only overwrites an existing key, so ids that CanbusState did not preload
            // are ignored; the fresh Keychain gets no id or deviceNumber here.
            state.keychains.replace(keychainId, Keychain())
        } else {

            val keyChain = Keychain()

            keyChain.id = ProtocolBytes.bytesToInt(BleServiceDelegate.ByteListCodec.toByteList(responseData.copyOfRange(0, 2))!!)
            // Maps the id to the number of the CommandData entry whose value matches it, or -1
            // when none does.
            keyChain.deviceNumber = listOf(CommandData.ID_1, CommandData.ID_2,
                CommandData.ID_3, CommandData.ID_4, CommandData.ID_5,
                CommandData.ID_6, CommandData.ID_7, CommandData.ID_8
            ).firstOrNull{ it.value == keyChain.id }?.number ?: -1
            keyChain.macAddress = HexFormat.format(responseData.copyOfRange(3, 9))
            keyChain.programDate = ProtocolBytes.formatDate(responseData.copyOfRange(9, 12))
            keyChain.programVersion = HexFormat.format(responseData.copyOfRange(12, 13))
            // Type code 1 means SMARTPHONE_IOS, 2 means KEYCHAIN and any other value means
            // SMARTPHONE; onStatusPacket may later change it.
            keyChain.keychainType =
                when {
                    responseData[13] == 1.toByte() ->  KeychainType.SMARTPHONE_IOS
                    responseData[13] == 2.toByte() ->  KeychainType.KEYCHAIN
                    else -> {
                        KeychainType.SMARTPHONE
                    }
                }
            keyChain.pwr = responseData[14].toInt()
            // Reads the byte as unsigned and adds 100 before dividing, e.g. 0x78 = 120 gives 220 /
            // 100 = 2.2.
            keyChain.vbat = ((responseData[15].toUByte().toInt() + 100).toFloat() / 100)
            // Because this is replace, a packet whose id has no existing entry changes nothing.
            state.keychains.replace(keyChain.id!!, keyChain)
        }
    }

    fun onMainControl(responseData: ByteArray) {
        // Created on the first main-control packet, so mainControl stays null until one arrives.
        if (state.mainControl == null) {
            state.mainControl = MainControlInfo()
        }
        // Uses the same offsets as a keychain packet, except that byte 13 is not read.
        state.mainControl?.macAddress = HexFormat.format(responseData.copyOfRange(3, 9))
        state.mainControl?.programDate = ProtocolBytes.formatDate(responseData.copyOfRange(9, 12))
        state.mainControl?.programVersion = HexFormat.format(responseData.copyOfRange(12, 13))
        // Signed decimal text of byte 14, so 0xFF becomes "-1".
        state.mainControl?.power = responseData[14].toString()
        // Same unsigned-plus-100 rule as the keychain vbat but kept as Double text, e.g. 200 gives
        // "3.0".
        state.mainControl?.batteryVoltage = ((responseData[15].toUByte().toInt() + 100).toDouble() / 100).toString()
    }

    fun onProgramType(responseData: ByteArray) {
        // Swaps each byte pair (4,3), (6,5) and (8,7) before formatting.
        val programTypeHex = HexFormat.format(
            byteArrayOf(
                responseData[4],
                responseData[3],
                responseData[6],
                responseData[5],
                responseData[8],
                responseData[7]
            )
        )
        // Removes every '0' character, not only the leading ones.
        val str = programTypeHex.replace("0", "")
        state.programType = str
    }

    /* Parses connected devices and device numbers, then either the service flags or the per-device keychain bits */

    fun onStatusPacket(data: ByteArray) {
        // A packet longer than 6 bytes carries mode flags in byte 5; a shorter one carries
        // keychain bits there instead and must be exactly 6 bytes long.
        if( data.size > 6 ) {
            state.connectedDevices = ProtocolBytes.setBitIndices(data[3])
            state.deviceNumbers = ProtocolBytes.setBitIndices(data[4])

            val flags = data[5]
            // Only the low three bits are read: bit 0 is serviceMode, bit 1 pin and bit 2 pin6, so
            // 0x05 sets serviceMode and pin6 and clears pin.
            var value = flags.toUInt()
            val bits = BooleanArray(3)
            for (i in 0 until 3) {
                bits[i] = (1u and value) != 0u
                value = value shr 1
            }
            state.serviceMode = bits[0]
            state.pin = bits[1]
            state.pin6 = bits[2]

        } else {
            state.connectedDevices = ProtocolBytes.setBitIndices(data[3])
            state.deviceNumbers = ProtocolBytes.setBitIndices(data[4])

            var value = data[5]
            val bits: MutableMap<Int, Boolean> = HashMap(8)
            // Key i holds bit i-1, so 0x05 marks devices 1 and 3; the arithmetic shift of a
            // negative byte does not disturb the eight bits that are read.
            for (i in 1..8) {
                val bitValue = (1 and value.toInt()) == 1
                bits[i] = bitValue
                value = (value.toInt() shr 1).toByte()
            }

            // Copies the values so the loop walks a snapshot rather than the live view of the
            // synchronized map.
            val kc = ArrayList(state.keychains.values)

            kc.forEach {

                if(state.deviceNumbers.contains(it.deviceNumber)) {

                    // Null when deviceNumber is outside 1..8; a known type is then kept and
                    // UNKNOWN becomes SMARTPHONE.
                    val isKeychainBit = bits[it.deviceNumber]
                    if(it.keychainType == KeychainType.KEYCHAIN && isKeychainBit == false) {
                        it.keychainType = KeychainType.SMARTPHONE

                    } else if((it.keychainType == KeychainType.SMARTPHONE
                                || it.keychainType == KeychainType.SMARTPHONE_IOS ) && isKeychainBit == true) {
                        it.keychainType = KeychainType.KEYCHAIN

                    } else if(it.keychainType == KeychainType.UNKNOWN) {

                        it.keychainType = if(isKeychainBit != null && isKeychainBit) {
                            KeychainType.KEYCHAIN
                        } else {
                            KeychainType.SMARTPHONE
                        }
                    }
                } else {
                    // A later status packet that lists this number gives it a type again through
                    // the UNKNOWN branch.
                    it.keychainType = KeychainType.UNKNOWN
                }
            }
        }
    }

    /**
     * Leaves deviceNumbers, pin, pin6, keychains and program data unchanged; afterwards keychains
     * without a mac address become UNKNOWN because connected is false, and those with one become
     * DISCONNECTED because connectedDevices is empty.
     */
    fun reset() {
        state.apply {
            connected = false
            paused = false
            connectedDevices = emptyList()
            serviceMode = null
        }
        updateKeychainStates()
    }

    /**
     * A keychain with no mac address gets a known state only if its number is in deviceNumbers
     * while connected; one with a mac address is judged by connectedDevices alone.
     */
    fun updateKeychainStates() {
        val kc = ArrayList(state.keychains.values)
        kc.forEach {
            if(it.macAddress == null || it.macAddress!!.isEmpty()) {

                if (state.deviceNumbers.contains(it.deviceNumber)) {

                    if (state.connected) {

                        it.keychainState = if (state.connectedDevices.contains(it.deviceNumber)) {
                            KeychainState.CONNECTED
                        } else {
                            KeychainState.DISCONNECTED
                        }

                    } else {
                        it.keychainState = KeychainState.UNKNOWN
                    }

                } else {
                    it.keychainState = KeychainState.UNKNOWN
                }

            } else {

                if (state.connectedDevices.contains(it.deviceNumber)) {
                    it.keychainState = KeychainState.CONNECTED
                } else {
                    it.keychainState = KeychainState.DISCONNECTED
                }
            }

        }
    }
}
