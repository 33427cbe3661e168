package com.brinovio.canblu.view.pages.fobs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.comm.action.bytes.CommandBytesBuilder
import app.keychain.page.KeychainBiometricCallback
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.activities.main.MainActivity
import com.brinovio.canblu.view.pages.home.*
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
class KeychainPageTest {

    /**
     * Child 1 + slot of the keychain circle; HomePlusMenuPagesTest reads keychains from child 2
     * on, so slot 1 is child 2.
     */
    private fun MainActivity.keychainView(slot: Int) = findViewById<ViewGroup>(R.id.pageHomeKeychains).getChildAt(1 + slot)

    /** Paired, then the keychain in [slot] tapped on Home. */
    private fun keychainPage(slot: Int, setup: ImmoState.() -> Unit = {}): Pair<MainActivity, ImmobilizerStandIn> =
        pairedActivity(setup).also { (activity, _) ->
            activity.keychainView(slot).findViewById<View>(R.id.viewKeychainImage).performClick()
            idle()
            assertEquals(R.id.keychainPage, activity.page())
        }

    /**
     * Depth-first search for the first EditText in a view tree, or null; the rename dialog's field
     * is found this way rather than by id.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun showsTheKeychainWithTheImmobilizersValues() {
        // slots[0] is slot 1, the keychain A1B2C3D4E5F6; "-67 dBm" and "3,30 V" come from these
        // overrides, "2023/11/02 rev.11" from the Device defaults for date and version 0x11.
        val (activity, _) = keychainPage(1) { slots[0]!!.pwr = -67; slots[0]!!.vbat = 3.3 }
        assertEquals("Name of device 1", activity.row(R.id.pageKeychainDeviceName, R.id.viewListItemTitle))
        assertEquals(
            listOf("1", "In range", "-67 dBm", "3,30 V", "2023/11/02 rev.11"),
            listOf(R.id.pageKeychainDeviceName, R.id.pageKeychainConnectionStatus, R.id.pageKeychainPwr,
                R.id.pageKeychainVbat, R.id.pageKeychainProgramDate).map { activity.row(it) }
        )
    }

    @Test
    fun renameStoresTheNameUnderTheMacAndPageAndHomeShowIt() {
        val (activity, _) = keychainPage(1)
        activity.rowAction(R.id.pageKeychainDeviceName)
        // The first dialog's edit button leads to a second dialog that holds the text field.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.editButton).performClick()
        idle()
        ShadowDialog.getLatestDialog().window!!.decorView.editText()!!.setText("Garage door")
        press()

        assertEquals("Garage d", App.appHelper!!.getKeychainValue("A1B2C3D4E5F6")) // 8 characters at most
        assertEquals("Garage d", activity.row(R.id.pageKeychainDeviceName))
        activity.click(R.id.pageKeychainHamburger)
        assertEquals("Garage d", activity.keychainView(1).findViewById<TextView>(R.id.viewKeychainName).text.toString())
    }

    @Test
    fun confirmedRemovalSendsRemoveDeviceForThatNumberAndGoesBack() {
        val (activity, immo) = keychainPage(2)
        activity.rowAction(R.id.pageKeychainRemoveDevice)
        assertEquals("Remove this smartphone from the immobilizer?", dialogText())
        press()
        // The prompt itself is skipped: its callback gets the accepted credential straight away.
        KeychainBiometricCallback(activity.fragment() as KeychainPage).onAuthenticationSucceeded(credentialAccepted)
        idle()

        assertEquals(R.id.homePage, activity.page())
        assertTrue(immo.waitFor { immo.answerPending().isNotEmpty() })
        assertEquals(CommandBytesBuilder.commandBytes(CommandType.REMOVE_DEVICE_FROM_CENTRAL, 2), immo.received.last())
        // Index 1 is slot 2; handling the removal clears that slot and its connected bit.
        assertNull(immo.state.slots[1])
    }
}
