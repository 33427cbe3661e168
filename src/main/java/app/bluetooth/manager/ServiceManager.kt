/*
 * Drives a Bluetooth peripheral session: it opens a GATT server and advertises, runs a connection
 * state machine, turns received packets into CanbusState and sends commands split into frames.
 * Requested state changes arrive at handleStateChange, which first drops some transitions by
 * comparing state priorities and then does the teardown, restart or publish work for the new
 * state. Raw bytes from onDataReceived go to the ReceiveManager; handleReceive takes validated
 * packets and feeds them to the CanbusResponseHandler, and handleNotify sends commands. Results
 * leave through two LiveData fields, and lastDataTime feeds the silence check started when a
 * device bonds.
 */
package app.bluetooth.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandData
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import io.sentry.Sentry
import app.bluetooth.action.ChangeStateAction
import app.bluetooth.action.CancellableDelayedStateChangeAction
import app.bluetooth.action.NotifyAction
import app.bluetooth.action.ReceiveAction
import app.bluetooth.action.CommunicationManager
import app.bluetooth.action.requestDataRefresh
import app.bluetooth.action.requestDelayed
import app.bluetooth.action.StateAction
import app.bluetooth.action.StateActionHandler
import app.comm.action.bytes.CommandBytesBuilder
import app.comm.action.bytes.PayloadChecksum
import app.comm.action.bytes.ProtocolBytes
import app.bluetooth.response.Frame
import app.bluetooth.query.CollectAction
import app.bluetooth.query.ReceiveManager
import app.canbus.control.CanbusResponseHandler
import app.canbus.control.CanbusState
import app.bluetooth.gatt.ScreenController
import app.bluetooth.messages.EmptyMessage
import app.bluetooth.messages.ErrorMessage
import app.bluetooth.messages.InfoMessage
import app.bluetooth.messages.Message
import app.notification.NotificationController
import app.notification.NotificationState
import ble.peripheral.AdvertisingController
import app.preference.AppPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import kotlin.math.ceil

/**
 * Acts both as the delegate that the BLE and data layers call back into and as the handler that
 * applies state, receive and notify actions; most helpers get this instance at construction.
 */
class ServiceManager(
    var context: Context,
    val delegate: ScreenController,
    val bluetoothAdapter: BluetoothAdapter,
    val bluetoothManager: BluetoothManager
) : BleServiceDelegate, StateActionHandler {
    /**
     * Read by the silence check started in BONDED, which only fires while this is true; nothing in
     * this class sets it.
     */
    var paired: Boolean = false
    /**
     * Declared before connectionController because property initializers run in order and that
     * controller is built from deviceStorage.
     */
    var deviceStorage = AppPreferences(context)
    var stateBroadcaster = NotificationController(context, delegate)
    var dataStore = CanbusResponseHandler(this)
    var collectScope = ReceiveManager(this)
    var actionScope = CommunicationManager(this)
    var connectionController = AdvertisingController(deviceStorage, this)
    /**
     * Both LiveData fields are set through value, which LiveData only allows on the main thread.
     */
    var stateFlow = MutableLiveData<ServiceState>()
    var dataFlow = MutableLiveData<CanbusState>()
    /**
     * Starts at construction time, so the 44-second silence window is measured from creation until
     * the first data arrives.
     */
    var lastDataTime = System.currentTimeMillis()

    /**
     * Only info and error messages go to the EventBus; EmptyMessage is dropped here.
     */
    override fun postMessage(message: Message) {
        when (message) {
            is InfoMessage -> EventBus.getDefault().post(message)
            is ErrorMessage -> EventBus.getDefault().post(message)
            is EmptyMessage -> Unit
        }
    }

    override fun isReady() = delegate.isBusy()

    /**
     * Only checks for a stored address, not whether the device is still bonded in the system.
     */
    override fun hasBondedDevice() = deviceStorage.bondedDevice != null

    override suspend fun updateLastDataTime() {
        lastDataTime = System.currentTimeMillis()
    }

    /**
     * Empty arrays are ignored, so they neither post the EventBus heartbeat nor reset the silence
     * timer.
     */
    override fun onDataReceived(byteArray: ByteArray) {
        if (byteArray.isNotEmpty()) {
            // Posted straight to the EventBus, not through postMessage, which would drop it.
            EventBus.getDefault().post(EmptyMessage())
            lastDataTime = System.currentTimeMillis()
            val action = CollectAction(byteArray)
            collectScope.receive(action)
        }
    }

    /**
     * Applies one requested state change; the guards below can return early, and then nothing
     * changes and no side effect runs.
     */
    override suspend fun handleStateChange(action: ChangeStateAction) {
        val state = stateFlow.value
        val newState = action.state
        val device = action.device
        // Prevent RECONNECT state from being skipped
        if (newState != ServiceState.RECONNECT || state == newState) {
            // SEARCHING requested while in RECONNECT_TIMEOUT or SEARCH_RESET_INTERVAL skips the
            // remaining guards, which lets the search loop restart after a reset.
            if ((state != ServiceState.RECONNECT_TIMEOUT && state != ServiceState.SEARCH_RESET_INTERVAL) ||
                newState != ServiceState.SEARCHING
            ) {
                // After a reconnect timeout or search reset, a late BONDED report is ignored.
                if ((state == ServiceState.RECONNECT_TIMEOUT || state == ServiceState.SEARCH_RESET_INTERVAL) &&
                    newState == ServiceState.BONDED
                ) {
                    return
                }
                // SEARCHING is refused from any known state whose priority is at or below
                // DATA_FETCHED; a null (initial) state always passes.
                if (newState == ServiceState.SEARCHING && state != null &&
                    state.priority <= ServiceState.DATA_FETCHED.priority
                ) {
                    return
                }
                // Other states must rise in priority; repeating DATA_FETCHED is the one
                // same-priority change allowed, so each fetch can republish dataFlow.
                if (newState != ServiceState.SEARCHING &&
                    (state != newState || newState != ServiceState.DATA_FETCHED) &&
                    state != null && newState.priority <= state.priority
                ) {
                    return
                }
            }
        }
        when (newState) {
            ServiceState.RECONNECT -> {
                val lastDevice = deviceStorage.bondedDevice
                // Without a stored address there is nothing to reconnect to, so the session is
                // disbanded.
                if (lastDevice.isNullOrEmpty()) {
                    delegate.showMessage(ErrorMessage(R.string.error_gatt_disconnected))
                    sendAction(ChangeStateAction(null, ServiceState.DISBAND))
                    return
                }
                resetJobs()
                val data = dataStore.state
                // Marks data paused instead of resetting it, so values shown before the drop
                // survive a successful reconnect.
                data.paused = true
                dataFlow.value = data
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                stateFlow.value = newState
                // Brief pause between tearing down and reopening the GATT server and advertising.
                delay(100)
                connectionController.gattManager.restoreBondedDevice(bluetoothAdapter)
                connectionController.openGattServer(context, bluetoothManager)
                if (bluetoothAdapter.isEnabled) {
                    connectionController.startAdvertising(deviceStorage.advertisingPower)
                }
                // Queues RECONNECT_TIMEOUT for 3000 ms later through requestDelayed.
                scheduleStateChange(
                    CancellableDelayedStateChangeAction(null, 3000L, ServiceState.RECONNECT_TIMEOUT)
                )
            }

            ServiceState.RECONNECT_TIMEOUT -> {
                delegate.showMessage(ErrorMessage(R.string.error_gatt_disconnected))
                resetJobs()
                dataStore.reset()
                dataFlow.value = dataStore.state
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                stateFlow.value = newState
                stateBroadcaster.updateNotification(context, NotificationState.DISCONNECTED)
                if (deviceStorage.bondedDevice != null) {
                    // Waits a second after teardown, then restarts the search if a device is still
                    // stored.
                    delay(1000)
                    sendAction(ChangeStateAction(null, ServiceState.SEARCHING))
                }
            }

            ServiceState.SEARCHING -> {
                // Gives both scopes fresh jobs before advertising again, since an earlier teardown
                // may have cancelled them.
                collectScope.job = Job()
                actionScope.job = Job()
                actionScope.currentJob = Job()
                connectionController.gattManager.restoreBondedDevice(bluetoothAdapter)
                connectionController.openGattServer(context, bluetoothManager)
                if (bluetoothAdapter.isEnabled) {
                    connectionController.startAdvertising(deviceStorage.advertisingPower)
                }
                stateFlow.value = newState
                stateBroadcaster.updateNotification(context, NotificationState.SEARCHING)
                // With no stored device a search times out into DISBAND after 15 s; with one it
                // resets after 15 s and comes back here a second later, repeating until a device
                // bonds.
                if (deviceStorage.bondedDevice == null) {
                    scheduleStateChange(
                        CancellableDelayedStateChangeAction(
                            InfoMessage(R.string.info_unable_to_connect),
                            15000L,
                            ServiceState.DISBAND
                        )
                    )
                } else {
                    scheduleStateChange(
                        CancellableDelayedStateChangeAction(null, 15000L, ServiceState.SEARCH_RESET_INTERVAL)
                    )
                }
            }

            ServiceState.SEARCH_RESET_INTERVAL -> {
                resetJobs()
                dataStore.reset()
                dataFlow.value = dataStore.state
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                stateFlow.value = newState
                if (deviceStorage.bondedDevice != null) {
                    delay(1000)
                    sendAction(ChangeStateAction(null, ServiceState.SEARCHING))
                }
            }

            ServiceState.CONNECTED -> {
                connectionController.stopAdvertising()
                stateFlow.value = newState
            }

            ServiceState.BONDING -> {
                // The device must not be null; if it is, the dereference throws before the state
                // is published.
                device!!
                stateFlow.value = newState
                stateBroadcaster.updateNotification(context, NotificationState.BONDING)
            }

            ServiceState.BONDED -> {
                val bondedDevice = device!!
                connectionController.gattManager.connectedDevice = bondedDevice
                // Storing the address makes later RECONNECT and search-restart paths possible.
                deviceStorage.bondedDevice = bondedDevice.address
                connectionController.stopAdvertising()
                stateFlow.value = newState
                val data = dataStore.state
                data.connected = true
                data.paused = false
                dataFlow.value = data
                // Asks for all data after 4000 ms, giving the link time to settle first.
                actionScope.request(NotifyAction(CommandType.ALL_DATA, 0), 4000L)
                stateBroadcaster.updateNotification(context, NotificationState.BONDED)
                // Fires once the peripheral has been silent for too long while connected
                actionScope.launch {
                    // The predicate holds when more than 44000 ms have passed since the last data;
                    // for example, with data last seen at t=0 it first holds at t=44001 ms.
                    actionScope.requestDataRefresh {
                        (stateFlow.value == ServiceState.BONDED || stateFlow.value == ServiceState.DATA_FETCHED) &&
                            paired && lastDataTime + 45000L - 1000 < System.currentTimeMillis()
                    }
                }
            }

            ServiceState.DATA_FETCHED -> {
                stateFlow.value = newState
                dataFlow.value = dataStore.state
            }

            ServiceState.DISCONNECT -> {
                // Same teardown as DISCONNECT_AND_SEARCH, but it ends in the idle notification and
                // never searches again.
                resetJobs()
                dataStore.reset()
                dataFlow.value = dataStore.state
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                stateFlow.value = newState
                stateBroadcaster.updateNotification(context, NotificationState.IDLE)
            }

            ServiceState.DISCONNECT_AND_SEARCH -> {
                resetJobs()
                dataStore.reset()
                dataFlow.value = dataStore.state
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                stateFlow.value = newState
                stateBroadcaster.updateNotification(context, NotificationState.DISCONNECTED)
                if (deviceStorage.bondedDevice != null) {
                    delay(1000)
                    sendAction(ChangeStateAction(null, ServiceState.SEARCHING))
                }
            }

            ServiceState.DISBAND -> {
                // Unlike resetJobs this also closes both channels and leaves the cancelled jobs in
                // place, so queued work stops for good before the screen is dismissed.
                cancelPendingJobs()
                dataStore.reset()
                dataFlow.value = dataStore.state
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                stateFlow.value = newState
                delegate.dismiss()
            }

            ServiceState.UNPAIR -> {
                // Logs the stored address to Sentry before it is erased.
                Sentry.captureMessage("changeStateAction ServiceState.UNPAIR: ${deviceStorage.bondedDevice}")
                connectionController.gattManager.connectedDevice = null
                // Clears every stored preference synchronously, not only the bonded address.
                deviceStorage.preferences.edit().clear().commit()
                deviceStorage.bondedDevice = null
                // Replaces the state object instead of calling reset, so dataFlow receives a fresh
                // default CanbusState.
                dataStore.state = CanbusState()
                cancelPendingJobs()
                connectionController.stopAdvertising()
                connectionController.close()
                connectionController.gattManager.disconnect()
                dataFlow.value = CanbusState()
                stateFlow.value = newState
                delegate.dismiss()
            }
        }
    }

    /**
     * Packets that failed the CRC check are dropped whole.
     */
    override suspend fun handleReceive(action: ReceiveAction) {
        if (action.crcValid) {
            val newData = action.data
            var handled = 0
            try {
                for (b in newData) {
                    // The first two bytes of each packet form the command id; packets with unknown
                    // ids are skipped and not counted.
                    when (ProtocolBytes.bytesToInt(listOf(b[0], b[1]))) {
                        CommandData.STATUS.value -> {
                            handled++
                            dataStore.onStatusPacket(b)
                        }

                        CommandData.BASE.value -> {
                            handled++
                            dataStore.onMainControl(b)
                        }

                        CommandData.ID_1.value,
                        CommandData.ID_2.value,
                        CommandData.ID_3.value,
                        CommandData.ID_4.value,
                        CommandData.ID_5.value,
                        CommandData.ID_6.value,
                        CommandData.ID_7.value,
                        CommandData.ID_8.value -> {
                            handled++
                            dataStore.onKeychainPacket(b)
                        }

                        CommandData.PROGRAM_TYPE.value -> {
                            handled++
                            dataStore.onProgramType(b)
                        }

                        CommandData.CPU.value -> {
                            handled++
                            dataStore.onCpu(b)
                        }

                        CommandData.PROGRAM_DATE.value -> {
                            handled++
                            dataStore.onProgramDate(b)
                        }

                        CommandData.GET_SET_PRG.value -> {
                            handled++
                            dataStore.onProgramNumber(b)
                        }
                    }
                }
                // Recomputed once per batch, after all keychain packets have been applied.
                dataStore.updateKeychainStates()
            } catch (e: IndexOutOfBoundsException) {
                // A truncated packet invalidates everything collected so far
                dataStore.state = CanbusState()
            } finally {
                // Runs even after a truncated packet, so any packet applied before the failure
                // still triggers the fetch check.
                if (handled > 0) dataStore.serviceDelegate.requestDataFetch()
            }
        }
    }

    override suspend fun handleNotify(action: NotifyAction) {
        // Every other command is framed with its index, size and checksum.
        if (action.commandType != CommandType.PROGRAM_DATA_TO_CENTRAL) {
            var commandList = CommandBytesBuilder.commandBytes(
                action.commandType,
                action.deviceNumber,
            )
            val ret: MutableList<Byte> = ArrayList(commandList)
            // The checksum covers the whole command, not each frame.
            val checksum = PayloadChecksum.calculateChecksum(commandList)
            val frames: MutableList<Frame> = ArrayList()
            // Split into frames of 16 bytes, each prefixed with its index
            val count = ceil(
                (ret.size.toDouble() / 16),
            ).toInt()
            // For a 20-byte command, count is 2: frame 0 is [0, 20, checksum bytes, bytes 0 to 15]
            // and frame 1 is [1, bytes 16 to 19]; an empty command gives no frames.
            for (i in 0..<count) {
                val splitCommandList: MutableList<Byte> = ArrayList()
                splitCommandList.addAll(
                    ret.subList(
                        i * 16,
                        minOf((i + 1) * 16, ret.size),
                    ),
                )
                // Only the first frame carries the total size and the checksum bytes, so its layout
                // is: index, size, checksum bytes, data.
                if (i == 0) {
                    // Inserted at the front in reverse order, checksum then size then index, so
                    // they end up as index, size, checksum.
                    splitCommandList.addAll(0, checksum)
                    splitCommandList.add(0, ret.size.toByte())
                }
                splitCommandList.add(0, i.toByte())
                frames.add(Frame(splitCommandList.toByteArray()))
            }
            for (frame in frames) {
                try {
                    connectionController.gattManager.sendCharacteristicUpdate(frame)
                } catch (e: Exception) {
                    // A failed frame ends the command; the remaining ones are not sent
                    break
                }
                // Paces sends at 100 ms per frame.
                delay(100)
            }
        } else {
            // This command is sent as one unsplit frame built with device number 0. The requested
            // number is kept only in count. A send failure here is not caught.
            dataStore.state.count = action.deviceNumber
            // Publishes the count before sending, so observers see it even if the send throws.
            dataFlow.value = dataStore.state
            val commandList = CommandBytesBuilder.commandBytes(action.commandType, 0)
            val command: ByteArray = commandList.toByteArray()
            connectionController.gattManager.sendCharacteristicUpdate(Frame(command))
            delay(100)
        }
    }

    override fun requestDataFetch() {
        // Moves to DATA_FETCHED only once a non-empty program date has arrived; before that,
        // handled packets change no state.
        if (dataStore.state.programDate?.isNotEmpty() == true) {
            val changeStateAction = ChangeStateAction(null, ServiceState.DATA_FETCHED)
            sendAction(changeStateAction)
        }
    }

    /**
     * Every state, receive and notify request goes through actionScope, with an optional delay.
     */
    override fun sendAction(action: StateAction, delay: Long?) {
        actionScope.request(action, delay)
    }

    /**
     * Used only by the final DISBAND and UNPAIR paths, since the closed channels are not reopened
     * here.
     */
    fun cancelPendingJobs() {
        collectScope.job.cancel()
        collectScope.channel.close()
        collectScope.currentResponse = null
        actionScope.job.cancel()
        actionScope.currentJob.cancel()
        actionScope.requestChannel.close()
    }

    /**
     * Cancels running work and installs fresh jobs while the channels stay open, so the scopes
     * keep accepting requests after a reset.
     */
    fun resetJobs() {
        collectScope.job.cancel()
        // Drops any half-collected response so bytes from before the reset cannot merge with new
        // ones.
        collectScope.currentResponse = null
        collectScope.job = Job()
        actionScope.job.cancel()
        actionScope.currentJob.cancel()
        actionScope.job = Job()
        actionScope.currentJob = Job()
    }

    /**
     * Hands the delayed change to requestDelayed; the target state still goes through the guards
     * in handleStateChange when it arrives.
     */
    suspend fun scheduleStateChange(action: CancellableDelayedStateChangeAction) {
        actionScope.requestDelayed(action)
    }
}
