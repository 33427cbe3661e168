package app.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brinovio.canblu.bluetooth.service.BluetoothService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.immobilizer.ImmobilizerStandIn

/**
 * Android's part for BluetoothService under Robolectric: the service exists, binds with its own
 * binder, and gets each intent the app starts it with (binds are no starts); the stand-in immobilizer
 * is its central. A service that stopped itself is destroyed unless a BIND_AUTO_CREATE binding holds
 * it, and its clients are told; the next start creates a new one, handed to the clients that bound.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val name = ComponentName(app, BluetoothService::class.java)
    private var startId = 0
    private var destroyed = false
    private lateinit var controller: ServiceController<BluetoothService>
    val service: BluetoothService get() = controller.get()
    val immobilizer: ImmobilizerStandIn

    init {
        ServiceRequests.starts.clear()
        ServiceRequests.bindings.clear()
        create()
        immobilizer = ImmobilizerStandIn(service)
    }

    private fun create() {
        controller = Robolectric.buildService(BluetoothService::class.java).create()
        destroyed = false
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.binder)
        // Checked after each state change, as Android acts once the service has stopped itself.
        val main = Handler(Looper.getMainLooper())
        service.serviceManager.stateFlow.observeForever { main.post(::destroyIfStopped) }
    }

    private fun clients() = ServiceRequests.bindings.map { it.first }.distinct()

    private fun destroyIfStopped() {
        if (destroyed || !shadowOf(service).isStoppedBySelf ||
            ServiceRequests.bindings.any { it.second and Context.BIND_AUTO_CREATE != 0 }) return
        controller.destroy()
        destroyed = true
        shadowOf(app).setComponentNameAndServiceForBindService(name, null)
        val clients = clients()
        ServiceRequests.bindings.clear()
        clients.forEach { it.onServiceDisconnected(name); it.onBindingDied(name) }
    }

    /** Hands the service what the app started it with; true when there was something. */
    fun deliverStarts(): Boolean {
        val starts = ServiceRequests.starts.toList().also { ServiceRequests.starts.clear() }
        for (intent in starts) {
            if (destroyed) {
                create()
                immobilizer.service = service
                clients().forEach { it.onServiceConnected(name, service.binder) }
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return starts.isNotEmpty()
    }
}
