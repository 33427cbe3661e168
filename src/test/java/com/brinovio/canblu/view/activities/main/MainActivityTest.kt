/*
 * Drives MainActivity end to end under Robolectric: which page opens with and without a stored
 * pairing, how an ErrorMessage posted on the EventBus becomes a dialog, and a full pairing from
 * the Plus page followed by a service-mode command. The pairing test runs the app's Bluetooth
 * service against ImmobilizerStandIn, with RecordingGattServer capturing what the app notifies so
 * answerPending can decode and answer it. Idling the main looper moves the app's timers on, and
 * waitFor also lets real time pass for work the app does off the main thread.
 */
package com.brinovio.canblu.view.activities.main

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import app.bluetooth.messages.ErrorMessage
import app.host.AppHost
import com.brinovio.canblu.view.pages.home.idle
import com.brinovio.canblu.view.pages.home.launch
import com.brinovio.canblu.view.pages.home.page
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.config.App
import app.comm.action.bytes.CommandBytesBuilder
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.immobilizer.RecordingGattServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class])
class MainActivityTest {

    @Test
    fun opensOnPlusWithoutPairingAndOnHomeWithOne() {
        // Without bondedDevice set the app opens on Plus; the second launch in the same test sees
        // the stored MAC and opens on Home.
        val unpaired = launch()
        assertEquals(R.id.plusPage, unpaired.page())
        assertNotNull(unpaired.findViewById(R.id.pagePlusButton))

        App.appHelper!!.bondedDevice = "C0:FF:EE:00:00:01"
        val paired = launch()
        assertEquals(R.id.homePage, paired.page())
        assertNotNull(paired.findViewById(R.id.pageHomeKeychains))
    }

    @Test
    fun errorPostedOnEventBusIsShown() {
        launch()
        // The ErrorMessage carries a string resource, and the dialog's message must be that string
        // resolved in the dialog's own context.
        EventBus.getDefault().post(ErrorMessage(R.string.error_device_not_in_range))
        idle()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(
            dialog.context.getString(R.string.error_device_not_in_range),
            dialog.findViewById<TextView>(android.R.id.message).text.toString()
        )
    }

    @Test
    fun pairingFromPlusReachesPagesAndServiceModeCommandReachesImmobilizer() {
        val host = AppHost()
        val activity = launch()
        activity.findViewById<android.view.View>(R.id.pagePlusPhonePlus).performClick()
        assertTrue(host.deliverStarts())
        assertEquals(ServiceState.SEARCHING, activity.viewModel.serviceState.value)

        val immo = host.immobilizer
        immo.connectAndBond()
        // Five seconds on the main looper's clock let the app react to the connection and the bond
        // before its requests are answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        immo.answerPending()
        assertTrue(immo.waitFor { activity.viewModel.serviceState.value == ServiceState.DATA_FETCHED })
        assertEquals("4711", activity.viewModel.deviceListState.value!!.programNumber)
        // A stored pairing moves the Plus page on to Home.
        assertEquals(R.id.homePage, activity.page())

        activity.requestServiceMode(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The last decoded payload must be exactly ENABLE_SERVICE_MODE's bytes; handling it flips
        // ImmoState.serviceMode, and the STATUS flags in the answer carry that to the view model.
        assertEquals(CommandBytesBuilder.commandBytes(CommandType.ENABLE_SERVICE_MODE, 0), immo.answerPending().last())
        assertTrue(immo.state.serviceMode)
        assertTrue(immo.waitFor { activity.viewModel.deviceListState.value!!.serviceMode == true })
    }
}
