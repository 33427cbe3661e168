package com.brinovio.canblu.view.pages.settings

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.comm.action.bytes.CommandBytesBuilder
import app.menu.listeners.BiometricCallback
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.view.activities.main.MainActivity
import com.brinovio.canblu.view.pages.home.*
import com.brinovio.canblu.view.pages.menu.MenuPage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.immobilizer.ImmoState
import stubs.immobilizer.ImmobilizerStandIn
import stubs.immobilizer.RecordingGattServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class])
class MainControlAndSettingsPagesTest {

    /**
     * A bare ACTION_DOWN at time 0; the program row and its OK button are driven here by
     * touch-downs, not by performClick.
     */
    private fun down() = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)

    /** Paired, Home's hamburger, then the Menu row [row]. */
    private fun fromMenu(row: Int, setup: ImmoState.() -> Unit = {}): Pair<MainActivity, ImmobilizerStandIn> =
        pairedActivity(setup).also { (activity, _) -> activity.click(R.id.pageHomeHamburger); activity.click(row) }

    /** The Settings row asks for the device credential; the prompt accepts it. */
    private fun settings(setup: ImmoState.() -> Unit = {}) = fromMenu(R.id.pageMenuSettings, setup).also { (activity, _) ->
        BiometricCallback(activity.fragment() as MenuPage).onAuthenticationSucceeded(credentialAccepted)
        idle()
        assertEquals(R.id.settingsPage, activity.page())
    }

    @Test
    fun infoRowsShowTheImmobilizersValues() {
        val (activity, _) = fromMenu(R.id.pageMenuDeviceInfo)
        assertEquals(R.id.mainControlInfoPage, activity.page())
        // These are ImmoState's defaults: PIN stored, one keychain (slot 1, type 2) and one phone
        // (slot 2), program number 4711, the CPU string, and the base and program dates, each
        // followed by its version byte (0x21 and 0x12).
        assertEquals(
            listOf("PIN code stored", "1 keychains", "1 smartphones", "4711", "3211213", "0C1D2E3F", "2022/08/16 21", "2024/03/15 12"),
            listOf(R.id.pageMainControlInfoPin, R.id.pageMainControlInfoFobs, R.id.pageMainControlInfoSmartphones,
                R.id.pageMainControlInfoCanbusProgramNumber, R.id.pageMainControlInfoCanbusProgramType, R.id.pageMainControlInfoCanbusCpu,
                R.id.pageMainControlInfoBleDate, R.id.pageMainControlInfoCanbusProgramDate).map { activity.row(it) }
        )
    }

    @Test
    fun tenTapsThenHoldingOkOnAValidNumberChangesTheProgram() {
        val (activity, immo) = fromMenu(R.id.pageMenuDeviceInfo)
        val programRow = activity.findViewById<View>(R.id.pageMainControlInfoCanbusProgramNumber)
        // Ten touch-downs on the program row, then 1.5 s of looper time, let the change-program
        // dialog appear.
        repeat(10) { programRow.dispatchTouchEvent(down()) }
        idle(1500)
        val dialog = ShadowDialog.getLatestDialog()
        val number = dialog.findViewById<EditText>(R.id.changeProgramText)
        val ok = dialog.findViewById<Button>(R.id.changeProgramOKButton)
        number.setText("70000")
        // 70000 keeps OK hidden, while 12345 shows it.
        assertEquals(View.GONE, ok.visibility)
        number.setText("12345")
        assertEquals(View.VISIBLE, ok.visibility)

        // OK is held, a down with no up, and 5 seconds of looper time pass before the dialog
        // closes and the command goes out.
        ok.dispatchTouchEvent(down())
        idle(5000)
        assertFalse(dialog.isShowing)
        assertTrue(immo.waitFor { immo.answerPending().isNotEmpty() })
        assertEquals(CommandBytesBuilder.commandBytes(CommandType.PROGRAM_REMOTE_DEVICE_NUMBER, 12345), immo.received.last())
        assertTrue(immo.waitFor { activity.row(R.id.pageMainControlInfoCanbusProgramNumber) == "12345" })
    }

    @Test
    fun pinClearSendsRemovePincode() {
        val (activity, immo) = settings()
        assertEquals("A PIN code is stored", activity.row(R.id.pageSettingsClearPin))
        activity.rowAction(R.id.pageSettingsClearPin)
        assertTrue(immo.waitFor { immo.answerPending().isNotEmpty() })
        assertEquals(CommandBytesBuilder.commandBytes(CommandType.REMOVE_PINCODE, 0), immo.received.last())
        // REMOVE_PINCODE clears ImmoState.pin, so the STATUS flags in the answer lack the PIN bit.
        assertTrue(immo.waitFor { activity.row(R.id.pageSettingsClearPin) == "No PIN code stored" })
    }

    @Test
    fun aLaterServiceModeRequestKeepsItsDialogUntilItsOwnTimeout() {
        val (activity, _) = settings() // the stand-in is not asked to answer: no mode arrives
        val serviceMode = activity.findViewById<View>(R.id.pageSettingsServiceMode).findViewById<SwitchCompat>(R.id.viewListSwitchItemAction)
        serviceMode.performClick()
        idle()
        press()
        // The second request comes 10 s after the first.
        idle(10000)
        serviceMode.performClick()
        idle()
        press()
        val second = activity.serviceModeDialog!!
        idle(25000)
        // 25 s after its own request, and 35 s after the first, the second dialog still shows; 5 s
        // later it is gone.
        assertTrue(second.isShowing)
        idle(5000)
        assertFalse(second.isShowing)
    }

    @Test
    fun notReadyShowsTheErrorAndSendsNothing() {
        val (activity, immo) = settings { connected = 0 } // no keychain in range: the data is not ready
        val serviceMode = activity.findViewById<View>(R.id.pageSettingsServiceMode).findViewById<SwitchCompat>(R.id.viewListSwitchItemAction)
        val actions = listOf(
            { activity.rowAction(R.id.pageSettingsClearPin) },
            { activity.rowAction(R.id.pageSettingsBonding) },
            { serviceMode.performClick(); idle() },
        )
        // Each action must open the not-in-range dialog, which is dismissed before the next
        // action.
        for (action in actions) {
            action()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertEquals("The immobilizer is not in range.", dialogText())
            press()
        }
        idle(1000)
        assertEquals(emptyList<List<Byte>>(), immo.answerPending())
        assertTrue(immo.state.pin)
    }
}
