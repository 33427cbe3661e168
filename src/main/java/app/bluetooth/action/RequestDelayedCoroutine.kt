/*
 * Passes the delayed action straight to request, with null as the second argument.
 */
package app.bluetooth.action

suspend fun CommunicationManager.requestDelayed(action: CancellableDelayedStateChangeAction) {
    request(action, null)
}
