/*
 * Processes state actions one at a time through a single actor coroutine on the main dispatcher.
 * Callers enqueue actions through request, optionally after a delay. Delayed state changes run
 * under currentJob, and each ChangeStateAction cancels and replaces it, so a newer state change
 * drops pending delayed ones.
 */
package app.bluetooth.action

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.CoroutineContext

class CommunicationManager(private val action: StateActionHandler): CoroutineScope {

    var job: Job = Job()

    var currentJob: Job = Job()

    // Handles the queued actions one after another
    val requestChannel =
        actor<StateAction>(Job() + Dispatchers.Main) {
            for (command in channel) {
                action.updateLastDataTime()

                when (command) {
                    is ChangeStateAction -> {
                        // invoke waits for the handler to finish, so the next queued action is not
                        // read until then.
                        invoke {
                            // Cancelling first drops any delayed change still waiting, since those
                            // run under currentJob.
                            currentJob.cancel()
                            currentJob = Job()
                            action.handleStateChange(command)
                        }
                    }
                    is NotifyAction -> {
                        invoke { action.handleNotify(command) }
                    }

                    is ReceiveAction -> {
                        invoke {
                            action.handleReceive(command)
                        }
                    }
                    is CancellableDelayedStateChangeAction -> {
                        // This is not awaited, so the actor keeps reading while the delay runs;
                        // afterwards the change is re-enqueued.
                        launch(currentJob) {
                            delay(command.executionDelay)
                            command.message?.let {
                                EventBus.getDefault().post(it)
                            }
                            request(
                                ChangeStateAction(command.device, command.serviceState),
                                null
                            )
                        }
                    }
                }
            }
        }

    suspend operator fun invoke(block: suspend () -> Unit) {
        coroutineScope {
            launch {
                block()
            }
        }
    }

    /**
     * A non-null time delays the send by that many milliseconds; the send runs in a new coroutine,
     * so the caller never suspends.
     */
    fun request(action: StateAction, time: Long?) {
        if (time != null) {
            launch {
                delay(time)
                requestChannel.send(action)
            }
        } else {
            launch {
                requestChannel.send(action)
            }

        }
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
