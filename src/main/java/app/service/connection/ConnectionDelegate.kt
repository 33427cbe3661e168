/*
 * Receiver of a service binding's outcome: the binder on connection, or a disconnect signal.
 */
package app.service.connection

import android.os.IBinder

interface ConnectionDelegate {
    fun onConnected(binder: IBinder?)
    fun disconnect()
}
