package app.host

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.brinovio.canblu.bluetooth.service.BluetoothService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.immobilizer.ImmobilizerStandIn

/**
 * Android's part for BluetoothService under Robolectric: the service exists, binds with its own
 * binder, and gets each intent the app starts it with; the stand-in immobilizer is its central.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private var startId = 0
    val controller: ServiceController<BluetoothService> = Robolectric.buildService(BluetoothService::class.java).create().also {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), it.get().onBind(Intent())
        )
    }
    val service: BluetoothService get() = controller.get()
    val immobilizer by lazy { ImmobilizerStandIn(service) }

    /** Hands the service what the app started it with; true when there was something. */
    fun deliverStarts(): Boolean {
        var any = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            controller.withIntent(intent).startCommand(0, ++startId)
            any = true
        }
        shadowOf(Looper.getMainLooper()).idle()
        return any
    }
}
