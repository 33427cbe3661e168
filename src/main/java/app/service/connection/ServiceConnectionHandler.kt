/*
 * Adapts Android ServiceConnection callbacks onto a ConnectionDelegate. A successful bind passes
 * the binder through, while a dead binding, a null binding or a lost service all end in the same
 * disconnect call, so the delegate cannot tell these apart.
 */
package app.service.connection

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class ServiceConnectionHandler(private val connectionDelegate: ConnectionDelegate) : ServiceConnection {

    override fun onBindingDied(name: ComponentName?) {
        super.onBindingDied(name)
        connectionDelegate.disconnect()
    }

    override fun onNullBinding(name: ComponentName?) {
        super.onNullBinding(name)
        connectionDelegate.disconnect()
    }

    /**
     * The binder is forwarded without a check, so a null binder reaches onConnected.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        connectionDelegate.onConnected(binder)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        connectionDelegate.disconnect()
    }
}
