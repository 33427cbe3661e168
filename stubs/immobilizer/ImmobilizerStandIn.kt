// Stand-in for the CAN immobilizer device (the BLE central), not a rebuild of it: written from the app's own framing
// (ServiceManager.handleNotify, ReceiveManager, Response) and parsing (CanbusResponseHandler) code. It plays the
// central through Robolectric's Bluetooth shadows, keeps its own state, checks and decodes the app's command frames
// and answers them with entries built from that state.
package stubs.immobilizer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import ble.peripheral.advertising.BleUuids
import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.communication.commands.CommandData.*
import com.brinovio.canblu.bluetooth.communication.commands.ProgramNumber
import com.brinovio.canblu.bluetooth.service.BluetoothService
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.roundToInt

/** A keychain, phone or the main control: MAC and dates as the app shows them ("C0FFEE000001", "2023/11/02"). */
class Device(val mac: String, var type: Int = 2, var pwr: Int = -60, var vbat: Double = 3.0,
             var date: String = "2023/11/02", var version: Int = 0x11)

class ImmoState(mac: String) {
    val base = Device(mac, type = 0, pwr = 4, vbat = 3.3, date = "2022/08/16", version = 0x21)
    /** Slots 1..8 (index 0..7); type 1 iOS, 2 keychain, else Android. */
    val slots = arrayOfNulls<Device>(8).also {
        it[0] = Device("A1B2C3D4E5F6")
        it[1] = Device("0A0B0C0D0E0F", type = 0, pwr = -75, vbat = 3.9)
    }
    var connected = 0b1 // bit n-1: slot n in range
    var serviceMode = false
    var pin = true
    var pin6 = false
    var programNumber = 4711L
    var programType = "013201120003"
    var cpu = "0C1D2E3F"
    var programDate = "2024/03/15"
    var programVersion = 0x12
    var remotesProgrammed = 0
}

class ImmobilizerStandIn(var service: BluetoothService, address: String = "C0:FF:EE:00:00:01") {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName("CAN Immo 01") }
    val state = ImmoState(address.replace(":", ""))
    /** Every command payload the app sent, decoded (framed ones checked), in order. */
    val received = mutableListOf<List<Byte>>()
    private val parts = mutableListOf<ByteArray>()
    private var requestId = 0
    private val server get() = service.serviceManager.connectionController.gattManager.gattServer!!

    fun connect() = shadowOf(server).notifyConnection(device).also { idle() }
    fun disconnect() = shadowOf(server).notifyDisconnection(device).also { idle() }
    fun connectAndBond() { connect(); bond() }

    fun bond() {
        for (s in listOf(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED)) {
            val previous = device.bondState
            shadowOf(device).setBondState(s)
            if (s == BluetoothDevice.BOND_BONDED) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            service.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, s)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
            idle()
        }
    }

    /** Decodes what the app notified since the last call, answers it, and returns the new payloads. */
    fun answerPending(): List<List<Byte>> {
        val notified = Shadow.extract<RecordingGattServer>(server).notified
        val new = mutableListOf<List<Byte>>()
        for (f in notified.toList().also { notified.clear() }) {
            if (parts.isEmpty() && f[0] != 0.toByte()) { new += f.toList(); continue } // unframed (PROGRAM_DATA_TO_CENTRAL)
            check(f[0].toInt() == parts.size) { "frame ${f[0]} after ${parts.size} frames" }
            parts += f
            val size = u(parts[0][1])
            val data = parts[0].drop(4) + parts.drop(1).flatMap { it.drop(1) }
            if (data.size < size) continue
            check(data.size == size) { "payload ${data.size} bytes, header says $size" }
            check(crc(data) == u(parts[0][2]) + (u(parts[0][3]) shl 8)) { "bad checksum in $data" }
            parts.clear()
            new += data
            handle(data)
        }
        received += new
        return new
    }

    private fun handle(p: List<Byte>) {
        val codes = p.chunked(2).map { u(it[0]) + (u(it.getOrElse(1) { 0 }) shl 8) }
        if (p.size == 11 && codes[0] == 0 && codes[1] == GET_SET_PRG.value && p[4] == 6.toByte()) {
            val v = p.subList(7, 11).foldRight(0L) { b, acc -> (acc shl 8) + u(b) }
            val slot = (v - ProgramNumber.REMOVE_DEVICE_FROM_CENTRAL.value).toInt()
            when {
                v == ProgramNumber.SERVICE_REQUEST.value.toLong() -> state.serviceMode = !state.serviceMode
                v == ProgramNumber.PROGRAM_REMOTE.value.toLong() -> state.remotesProgrammed++
                v == ProgramNumber.REMOVE_PINCODE.value.toLong() -> state.pin = false
                slot in 0..7 -> { state.slots[slot] = null; state.connected = state.connected and (1 shl slot).inv() }
                else -> state.programNumber = v
            }
            send(answer(listOfNotNull(STATUS.value, GET_SET_PRG.value, if (slot in 0..7) ID_1.value + slot else null)))
        } else if (p.size % 2 == 0 && codes.all { c -> CommandData.entries.any { it.value == c } }) {
            send(answer(codes))
        } // anything else (CHECK_CONNECTION) is only recorded
    }

    /** The entries for [codes] (each once): [code lo, code hi, length, data]. */
    fun answer(codes: List<Int>): List<Byte> = codes.distinct().flatMap { c ->
        val s = state
        val occupied = s.slots.indices.filter { s.slots[it] != null }.sumOf { 1 shl it }
        val keychains = s.slots.indices.filter { s.slots[it]?.type == 2 }.sumOf { 1 shl it }
        val flags = (if (s.serviceMode) 1 else 0) + (if (s.pin) 2 else 0) + (if (s.pin6) 4 else 0)
        val body = when (c) {
            STATUS.value -> listOf(s.connected and occupied, occupied, flags, 0, keychains).map { it.toByte() }
            BASE.value -> device(s.base)
            in ID_1.value..ID_8.value -> s.slots[c - ID_1.value]?.let(::device) ?: emptyList()
            PROGRAM_TYPE.value -> hex(s.programType)
            CPU.value -> hex(s.cpu)
            PROGRAM_DATE.value -> date(s.programDate) + s.programVersion.toByte()
            GET_SET_PRG.value -> (0..3).map { (s.programNumber shr 8 * it).toByte() }
            else -> return@flatMap emptyList<Byte>()
        }
        listOf(c.toByte(), (c shr 8).toByte(), body.size.toByte()) + body
    }

    /** Frame 0 = [0, size, crc lo, crc hi, 16 bytes], frame i = [i, next 16 bytes]. */
    fun frames(raw: List<Byte>): List<ByteArray> {
        val c = crc(raw)
        return raw.chunked(16).mapIndexed { i, d ->
            ((if (i == 0) listOf(0, raw.size, c and 0xFF, c shr 8) else listOf(i)).map { it.toByte() } + d).toByteArray()
        }
    }

    fun send(raw: List<Byte>) = frames(raw).forEach(::writeRaw)

    /** One write into the app's characteristic, as found in its GATT service; then a connection interval. */
    fun writeRaw(bytes: ByteArray) {
        val ch = server.getService(BleUuids.SERVICE_UUID).getCharacteristic(BleUuids.CHARACTERISTIC_UUID)
        check(shadowOf(server).notifyOnCharacteristicWriteRequest(device, requestId++, ch, false, false, 0, bytes))
        idle()
        Thread.sleep(15)
    }

    /** Lets time pass, 10 ms a step on the main looper's clock and in real time (the app parses on its own threads),
     *  until [cond] holds or [timeoutMs] is up. */
    fun waitFor(timeoutMs: Int = 5000, cond: () -> Boolean): Boolean {
        repeat(timeoutMs / 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun u(b: Byte) = b.toInt() and 0xFF
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }
    private fun date(d: String) = hex(d.substring(2).replace("/", ""))
    private fun device(d: Device) = hex(d.mac) + date(d.date) +
        listOf(d.version, d.type, d.pwr, (d.vbat * 100).roundToInt() - 100).map { it.toByte() }

    /** CRC-16, polynomial 0xA001 (reflected), start 0xFFFF. */
    private fun crc(bytes: List<Byte>) = bytes.fold(0xFFFF) { acc, b ->
        (0 until 8).fold(acc xor u(b)) { r, _ -> if (r and 1 == 1) (r ushr 1) xor 0xA001 else r ushr 1 }
    }
}
