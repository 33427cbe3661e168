/*
 * Suspending handlers, one for each action kind, plus a hook that records when data last arrived.
 */
package app.bluetooth.action

interface StateActionHandler {

    suspend fun updateLastDataTime()
    suspend fun handleStateChange(action: ChangeStateAction)
    suspend fun handleReceive(action: ReceiveAction)
    suspend fun handleNotify(action: NotifyAction)
}
