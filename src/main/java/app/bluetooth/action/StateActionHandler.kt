package app.bluetooth.action

/**
 * Every handler suspends and must be called from a coroutine.
 */
interface StateActionHandler {

    suspend fun updateLastDataTime()
    suspend fun handleStateChange(action: ChangeStateAction)
    suspend fun handleDelayed(action: ReceiveAction)
    suspend fun handleCancel(action: NotifyAction)
}
