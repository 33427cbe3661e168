/*
 * Holds the connection, status, program and keychain data that CanbusResponseHandler writes and
 * reads. It starts with eight keychain entries keyed by CommandData value, because the handler's
 * Map.replace calls only update keys that already exist.
 */
package app.canbus.control

import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.data.Keychain
import java.util.Collections
import java.util.SortedMap
import java.util.TreeMap

class CanbusState {
    var connected: Boolean = false
    var paused: Boolean = false

    var connectedDevices: List<Int> = emptyList()
    var deviceNumbers: List<Int> = emptyList()

    /**
     * Null until a status packet longer than 6 bytes reports it; reset sets it back to null.
     */
    var serviceMode: Boolean? = null
    var pin: Boolean? = null
    var pin6: Boolean = false

    var programNumber: String? = null
    var programType: String? = null
    var cpu: String? = null

    var programDate: String? = null
    var programVersion: String? = null

    var count: Int = 0

    var mainControl: MainControlInfo? = null

    /**
     * A synchronized TreeMap, so entries iterate in ascending id order.
     */
    var keychains: SortedMap<Int, Keychain> = Collections.synchronizedSortedMap(TreeMap())

    init {
        // Each entry takes its id and deviceNumber from the same CommandData constant, the pairing
        // that onKeychainPacket's lookup also uses.
        var id = CommandData.ID_1.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_1.number }

        id = CommandData.ID_2.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_2.number }

        id = CommandData.ID_3.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_3.number }

        id = CommandData.ID_4.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_4.number }

        id = CommandData.ID_5.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_5.number }

        id = CommandData.ID_6.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_6.number }

        id = CommandData.ID_7.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_7.number }

        id = CommandData.ID_8.value
        keychains[id] = Keychain().also { it.id = id; it.deviceNumber = CommandData.ID_8.number }
    }

    /**
     * True only when at least one device is connected and paused is false.
     */
    fun isReady(): Boolean {
        return connectedDevices.isNotEmpty() && !paused
    }
}
