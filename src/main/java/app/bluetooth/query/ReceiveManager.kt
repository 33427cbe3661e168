/*
 * Reassembles responses split over several byte frames and reports them to the delegate as
 * ReceiveAction values. receive() queues frames into an actor that handles one frame at a time, so
 * collecting and currentResponse change only in arrival order. A first frame, starting with 0,
 * opens a new Response. Once that response has stored its expected frame count, its payloads are
 * checked and sent.
 */
package app.bluetooth.query

import app.bluetooth.action.ReceiveAction
import app.comm.action.bytes.PayloadChecksum
import app.bluetooth.response.Frame
import app.bluetooth.response.Response
import app.bluetooth.manager.BleServiceDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil

@ExperimentalCoroutinesApi
class ReceiveManager(private val delegate: BleServiceDelegate) : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Default
    /**
     * Cancelled and replaced by ServiceManager with its other jobs; receive() queues without it.
     */
    var job: Job = SupervisorJob()

    fun receive(action: CollectAction) {
        // The actor's queue is unbounded, so this never suspends and actions keep their call order.
        channel.trySend(action)
    }

    /**
     * Set by a first frame and cleared once a status is seen or the response completes; the status
     * check runs only while it is true.
     */
    private var collecting = false
    var currentResponse: Response? = null

    @ExperimentalCoroutinesApi
    val channel: SendChannel<CollectAction> = actor(SupervisorJob() + Dispatchers.Default, Channel.UNLIMITED) {
        channel.consumeEach { i ->
            with(i) {
                // coroutineScope waits for the launched child, so the next frame starts only after
                // this one finishes.
                coroutineScope {
                    launch {
                        // Skips empty frames and first frames too short for the four header bytes
                        // read below.
                        if (byteArray.isEmpty() || (byteArray[0] == 0x00.toByte() && byteArray.size < 4)) {
                            return@launch
                        }
                        // First frame: index 0, payload length, two checksum bytes
                        if (byteArray[0] == 0x00.toByte()) {
                            collecting = true
                            currentResponse = Response()
                            currentResponse?.payloadLength = byteArray[1]
                            currentResponse?.checksum = mutableListOf(byteArray[2], byteArray[3])
                            // Allows one frame per 16 bytes of payload length, rounded up, and the
                            // mask reads the byte as 0 to 255. For example, 0x28 gives 40 / 16 =
                            // 2.5, so 3 frames.
                            currentResponse?.frameCount = ceil(((byteArray[1].toInt()) and 0b011111111) / 16.toDouble()).toInt()
                            currentResponse?.frames?.add(Frame(byteArray))
                        } else {
                            // With no open response, the safe call drops the frame.
                            currentResponse?.frames?.add(Frame(byteArray))
                        }

                        // A status is a 0x50 byte directly followed by a 0x20 byte
                        if (collecting) {
                            // Only first occurrences are compared. With no 0x20, spaceIndex - 1 is
                            // -2 and never matches.
                            val statusIndex = byteArray.indexOf(0x50.toByte())
                            val spaceIndex = byteArray.indexOf(0x20.toByte())
                            if ((spaceIndex - 1) == statusIndex) {
                                try {
                                    // A frame too short for these six bytes throws, and the
                                    // exception is ignored below.
                                    val bytes1 = byteArrayOf(
                                        byteArray[statusIndex],
                                        byteArray[spaceIndex],
                                        byteArray[spaceIndex + 1],
                                        byteArray[spaceIndex + 2],
                                        byteArray[spaceIndex + 3],
                                        byteArray[spaceIndex + 6],
                                    )
                                    delegate.sendAction(ReceiveAction(listOf(bytes1), true))
                                } catch (e: Exception) {
                                    // This frame holds no complete status
                                } finally {
                                    // Clears collecting even when the bytes were missing, so no
                                    // further status is checked for this response.
                                    collecting = false
                                }
                            }
                        }




                        // Every stored frame counts toward frameCount, the first frame included.
                        if (currentResponse != null && currentResponse?.frameCount == currentResponse?.frames?.size) {
                            collecting = false
                            try {
                                // If splitting throws, payloads keep a fresh Response's empty
                                // list, so the status below is false.
                                currentResponse?.rawBytes = currentResponse?.assembleBytes() ?: mutableListOf()
                                currentResponse?.payloads = currentResponse?.splitPayloads() ?: mutableListOf()
                            } catch (e: IndexOutOfBoundsException) {
                                // A malformed entry leaves the payloads as they were
                            }
                            val cs =
                                currentResponse?.let {
                                    it.checksum.toByteArray()
                                        .contentEquals(PayloadChecksum.calculateChecksum(it.rawBytes).toByteArray())
                                } == true
                            val payloads = currentResponse?.payloads ?: listOf()

                            val status = cs && payloads.isNotEmpty()
                            delegate.sendAction(ReceiveAction(payloads, status))
                            // Frames arriving before the next first frame are then dropped.
                            currentResponse = null
                        }
                    }
                }
            }
        }
    }
}
