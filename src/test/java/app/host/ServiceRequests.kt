package app.host

import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Robolectric's ContextImpl shadow, plus what AppHost needs of the app's service calls and Robolectric
 * does not keep apart: the starts alone (it lists each bind as a start too) and each live binding's flags.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ServiceRequests : ShadowContextImpl() {
    companion object {
        val starts = mutableListOf<Intent>()
        val bindings = mutableListOf<Pair<ServiceConnection, Int>>()
    }

    @Implementation
    public override fun startService(service: Intent): android.content.ComponentName? {
        starts += service
        return super.startService(service)
    }

    @Implementation
    public override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        bindings += conn to flags
        return super.bindService(service, conn, flags)
    }

    @Implementation
    public override fun unbindService(conn: ServiceConnection) {
        bindings.removeAll { it.first == conn }
        super.unbindService(conn)
    }
}
