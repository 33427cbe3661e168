/*
 * Starts BluetoothService the way Android starts it and drives it with an ImmobilizerStandIn
 * acting as the connecting central. Looper time is advanced explicitly, so the delays and timeouts
 * can be checked to the millisecond. pair() brings each test to DATA_FETCHED; the tests then cover
 * data parsing and checksums, command framing, link loss, the 15 s disband, adapter and bond
 * broadcasts, and the state-ranking rules. Messages are collected only while a test has registered
 * on EventBus.
 */
package app.bluetooth

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.BluetoothGatt
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.messages.ErrorMessage
import app.bluetooth.messages.InfoMessage
import app.comm.action.bytes.CommandBytesBuilder.commandBytes
import ble.peripheral.advertising.BleUuids
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.data.KeychainState
import com.brinovio.canblu.bluetooth.data.KeychainType
import com.brinovio.canblu.bluetooth.delegates.ServiceState.*
import com.brinovio.canblu.bluetooth.service.BluetoothService
import com.brinovio.canblu.bluetooth.service.BluetoothServiceAction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.immobilizer.ImmobilizerStandIn
import stubs.immobilizer.RecordingGattServer
import java.time.Duration

/** The service started as Android starts it, the immobilizer stand-in as the central. */
@RunWith(RobolectricTestRunner::class)
// Instrumented so that ServiceManager's System.currentTimeMillis() (the 45 s silence check) follows the looper clock.
@Config(shadows = [RecordingGattServer::class], instrumentedPackages = ["app.bluetooth.manager"])
class ServiceJobsTest {
    private lateinit var service: BluetoothService
    private lateinit var imm: ImmobilizerStandIn
    private val sm get() = service.serviceManager
    /**
     * Non-null asserted, so it throws if no data has been published yet.
     */
    private val data get() = sm.dataFlow.value!!
    /**
     * Filled by onInfo only while the test is registered on EventBus.
     */
    private val infos = mutableListOf<InfoMessage>()
    private val errors = mutableListOf<ErrorMessage>()

    @Subscribe
    fun onInfo(m: InfoMessage) { infos += m }

    @Subscribe
    fun onError(m: ErrorMessage) { errors += m }

    /**
     * Runs every main-looper task due within ms milliseconds of looper time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Title of the most recent foreground notification, used to check the service's displayed
     * state.
     */
    private fun title() = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val advertiser get() = shadowOf(service.bluetoothAdapter.bluetoothLeAdvertiser)

    @Before
    fun start() {
        // Bluetooth is switched on before the service starts, so startup finds the adapter
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Flags 0 and startId 1, with the START action as the intent.
        service = Robolectric.buildService(BluetoothService::class.java, Intent(BluetoothServiceAction.START.id))
            .create().startCommand(0, 1).get()
        // Runs the tasks the start already made due, without advancing the clock.
        idleFor(0)
        imm = ImmobilizerStandIn(service)
    }

    /** Bond → BONDED; the ALL_DATA request goes out 4 s later, its frames 100 ms apart; the answer → DATA_FETCHED. */
    private fun pair(bond: Boolean = true) {
        // connectAndBond also bonds; connect alone is used when the bond already exists.
        if (bond) imm.connectAndBond() else imm.connect()
        assertEquals(BONDED, sm.stateFlow.value)
        // At 4050 ms nothing has arrived yet; another 100 ms completes the ALL_DATA request.
        // answerPending returns what was waiting and answers it.
        idleFor(4050)
        assertEquals(emptyList<Any>(), imm.answerPending())
        idleFor(100)
        assertEquals(listOf(commandBytes(CommandType.ALL_DATA, 0)), imm.answerPending())
        // waitFor returns whether the condition became true in time.
        assertTrue(imm.waitFor { sm.stateFlow.value == DATA_FETCHED })
    }

    @Test
    fun pairingThenDataInChecksumAndRefresh() {
        // Unpaired, the service advertises both service UUIDs.
        assertEquals(SEARCHING, sm.stateFlow.value)
        assertEquals(service.getString(R.string.notification_searching), title())
        assertEquals(listOf(BleUuids.SERVICE_UUID, BleUuids.SHORT_SERVICE_UUID), advertiser.lastAdvertisingData.serviceUuids.map { it.uuid })
        val states = mutableListOf<Any>()
        // observeForever delivers the current value at once, so the list starts with SEARCHING.
        sm.stateFlow.observeForever { states += it }
        pair()
        assertEquals(listOf(SEARCHING, BONDING, BONDED, DATA_FETCHED), states)
        // The bonded immobilizer's address is stored as the paired device.
        assertEquals(imm.device.address, sm.deviceStorage.bondedDevice)
        assertEquals(service.getString(R.string.notification_bonded), title())

        val s = imm.state
        // Slot 1 carries its MAC, date, type and a connected state, while slot 2 is reported as
        // disconnected.
        val k1 = data.keychains[CommandData.ID_1.value]!!
        assertEquals(listOf(s.slots[0]!!.mac, s.slots[0]!!.date, KeychainType.KEYCHAIN, KeychainState.CONNECTED),
            listOf(k1.macAddress, k1.programDate, k1.keychainType, k1.keychainState))
        assertEquals(KeychainState.DISCONNECTED, data.keychains[CommandData.ID_2.value]!!.keychainState)
        // Top-level fields: program number as text, date, CPU, base MAC, connected and known
        // device numbers, and PIN set.
        assertEquals(listOf(s.programNumber.toString(), s.programDate, s.cpu, s.base.mac, listOf(1), listOf(1, 2), true),
            listOf(data.programNumber, data.programDate, data.cpu, data.mainControl!!.macAddress, data.connectedDevices, data.deviceNumbers, data.pin))

        // A wrong checksum is dropped: nothing changes; the same answer with its checksum lands.
        s.programNumber = 999; s.slots[1]!!.type = 2
        // Answers only slot 2 and the program number, both of which were changed just before.
        val codes = listOf(CommandData.ID_2.value, CommandData.GET_SET_PRG.value)
        // One byte of the first frame is changed, so the frame's bytes no longer match its
        // checksum.
        val bad = imm.frames(imm.answer(codes)).also { it[0][2] = (it[0][2] + 1).toByte() }
        bad.forEach(imm::writeRaw)
        val changed = { data.programNumber == "999" || data.keychains[CommandData.ID_2.value]!!.keychainType == KeychainType.KEYCHAIN }
        // Within 500 ms neither change may show up.
        assertFalse(imm.waitFor(500, changed))
        // The same answer, framed correctly this time.
        imm.send(imm.answer(codes))
        assertTrue(imm.waitFor { data.programNumber == "999" &&
            data.keychains[CommandData.ID_2.value]!!.keychainType == KeychainType.KEYCHAIN })

        // A central's 0xFF frame is answered with the unframed PROGRAM_DATA_TO_CENTRAL bytes.
        imm.writeRaw(byteArrayOf(-1, 0, 0, 0, 2))
        // 150 ms covers the reply to the single frame.
        idleFor(150)
        assertEquals(listOf(commandBytes(CommandType.PROGRAM_DATA_TO_CENTRAL, 0)), imm.answerPending())

        // Silence while bonded → the DEVICES request (checked every 45 s).
        idleFor(90_000)
        // Only the first request is checked, since more may follow in the 90 s.
        assertEquals(commandBytes(CommandType.DEVICES, 0), imm.answerPending().firstOrNull())
    }

    @Test
    fun everyCommandTypeIsFramedWithItsBytes() {
        pair()
        // PROGRAM_DATA_TO_CENTRAL is left out because it goes out unframed, as the first test
        // shows.
        for (t in CommandType.values().filter { it != CommandType.PROGRAM_DATA_TO_CENTRAL }) {
            // Device number 2 for every type; 1000 ms gives each request time to arrive
            // completely.
            service.sendCommand(t, 2)
            idleFor(1000)
            // The type's name is the assertion message, so a failure names the type that broke.
            assertEquals(t.name, listOf(commandBytes(t, 2)), imm.answerPending())
        }
        // The program writes' answers (service mode on, PIN off, slot 2 removed, program number 2) reach the data.
        assertTrue(imm.waitFor { data.serviceMode == true && data.pin == false && data.programNumber == "2" &&
            data.keychains[CommandData.ID_2.value]!!.macAddress == null })
    }

    @Test
    fun linkLossReconnectsAndDataFlowsAgain() {
        pair()
        // Kept so that the server can be checked as closed and replaced after the link loss.
        val first = sm.connectionController.gattManager.gattServer!!
        imm.disconnect()
        // The state switches as soon as the link drops, before any looper time passes.
        assertEquals(RECONNECT, sm.stateFlow.value)
        idleFor(200)
        assertTrue(shadowOf(first).isClosed)
        assertNotSame(first, sm.connectionController.gattManager.gattServer)
        // During reconnect, only SERVICE_UUID is advertised, not the short one.
        assertEquals(listOf(BleUuids.SERVICE_UUID), advertiser.lastAdvertisingData.serviceUuids.map { it.uuid })
        // At 3.2 s after the loss the reconnect has timed out; one more second returns to
        // SEARCHING.
        idleFor(3000)
        assertEquals(RECONNECT_TIMEOUT, sm.stateFlow.value)
        idleFor(1000)
        assertEquals(SEARCHING, sm.stateFlow.value)
        // A new value proves that the next pairing fetches fresh data.
        imm.state.programNumber = 31337
        // The bond survived the link loss, so the immobilizer only connects.
        pair(bond = false)
        assertEquals("31337", data.programNumber)
        service.sendCommand(CommandType.GET_STATUS, 0)
        idleFor(200)
        // Commands still go out on the new connection.
        assertEquals(listOf(commandBytes(CommandType.GET_STATUS, 0)), imm.answerPending())
    }

    @Test
    fun nobodyConnectingWithin15sDisbands() {
        // Unregistered in finally, so a failed assertion does not leave this test subscribed.
        EventBus.getDefault().register(this)
        try {
            // At 14.9 s the service is still searching; at 15.1 s it has disbanded.
            idleFor(14_900)
            assertEquals(SEARCHING, sm.stateFlow.value)
            idleFor(200)
        } finally {
            EventBus.getDefault().unregister(this)
        }
        assertEquals(DISBAND, sm.stateFlow.value)
        // Exactly one info message, so the disband reported once.
        assertEquals(listOf(InfoMessage(R.string.info_unable_to_connect)), infos)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bluetoothOffOnBondLossAndAdvertisingFailure() {
        EventBus.getDefault().register(this)
        try {
            // Unpaired, a failed advertising start → the error and DISCONNECT_AND_SEARCH.
            sm.connectionController.advertiseState.advSetCallback
                .onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
            idleFor(100)
            assertEquals(DISCONNECT_AND_SEARCH, sm.stateFlow.value)
            assertEquals(listOf(ErrorMessage(R.string.error_advertising_failure)), errors)

            // Returns to SEARCHING with no device, so pairing can start again.
            sm.sendAction(ChangeStateAction(null, SEARCHING))
            idleFor(100)
            pair()
            // Bluetooth turning off while paired → DISCONNECT; on again → SEARCHING.
            fun adapter(state: Int) = service.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)).also { idleFor(100) }
            adapter(BluetoothAdapter.STATE_TURNING_OFF)
            assertEquals(DISCONNECT, sm.stateFlow.value)
            assertEquals(ErrorMessage(R.string.error_gatt_disconnected), errors.last())
            adapter(BluetoothAdapter.STATE_ON)
            assertEquals(SEARCHING, sm.stateFlow.value)

            // The bonded immobilizer's bond lost → UNPAIR: the pairing is forgotten and the service stops.
            shadowOf(imm.device).setBondState(BluetoothDevice.BOND_NONE)
            service.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, imm.device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED))
            idleFor(100)
            assertEquals(UNPAIR, sm.stateFlow.value)
            // The stored pairing is cleared.
            assertNull(sm.deviceStorage.bondedDevice)
            assertTrue(shadowOf(service).isStoppedBySelf)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun stateRulesTruncatedEntryAndForeignWrites() {
        pair()
        // Lower-ranked changes are dropped once data is fetched; DATA_FETCHED may repeat.
        for (st in listOf(SEARCHING, BONDING, BONDED)) sm.sendAction(ChangeStateAction(imm.device, st))
        idleFor(100)
        assertEquals(DATA_FETCHED, sm.stateFlow.value)

        // A late BONDED after the reconnect timed out is dropped.
        imm.disconnect()
        // 3.1 s is enough to reach RECONNECT_TIMEOUT, as asserted below.
        idleFor(3100)
        sm.sendAction(ChangeStateAction(imm.device, BONDED))
        idleFor(100)
        assertEquals(RECONNECT_TIMEOUT, sm.stateFlow.value)
        // After one more second the service is searching again, so pairing can run.
        idleFor(1000)
        pair(bond = false)

        // A write from another device is refused and not parsed.
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val ch = sm.connectionController.gattManager.immoService!!.characteristic
        val frame = imm.frames(imm.answer(listOf(CommandData.GET_SET_PRG.value)))[0]
        // Called directly, so the returned GATT status can be checked.
        assertEquals(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, sm.connectionController.gattManager.onCharacteristicWrite(other, ch, 0, frame))

        // Reads at offset 0 are answered with the stored values.
        val gatt = sm.connectionController.gattManager
        // Request ids 1 and 2, both at offset 0.
        gatt.serverCallback!!.onDescriptorReadRequest(imm.device, 1, 0, ch.descriptors[0])
        gatt.serverCallback!!.onCharacteristicReadRequest(imm.device, 2, 0, ch)
        val responses = shadowOf(gatt.gattServer).responses
        // The descriptor is answered with two zero bytes, the characteristic with its current
        // value.
        assertEquals(listOf(listOf<Byte>(0, 0), ch.value.toList()), responses.takeLast(2).map { it?.toList() })

        // An entry too short for its parser (a 1-byte program date) throws away the parsed state.
        imm.send(listOf(0x22, 0x24, 1, 0x24).map { it.toByte() })
        // programNumber was set by pair(), so null shows that the whole parsed state was reset.
        assertTrue(imm.waitFor { sm.dataStore.state.programNumber == null })
    }
}
