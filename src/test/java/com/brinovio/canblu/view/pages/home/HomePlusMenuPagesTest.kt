package com.brinovio.canblu.view.pages.home

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import app.host.AppHost
import app.host.ServiceRequests
import app.menu.listeners.BiometricCallback
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.bluetooth.service.BluetoothServiceAction
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.activities.main.MainActivity
import com.brinovio.canblu.view.pages.fobs.KeychainPage
import com.brinovio.canblu.view.pages.menu.MenuPage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.immobilizer.ImmoState
import stubs.immobilizer.ImmobilizerStandIn
import stubs.immobilizer.RecordingGattServer
import java.time.Duration

// Shared by the page tests: the app as MainActivityTest starts and pairs it.
internal const val IMMO = "C0:FF:EE:00:00:01"
/**
 * Runs the main-looper tasks that fall due while its clock advances by ms; with 0 only the tasks
 * already due run.
 */
internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
/**
 * setup() takes the activity to resumed; the idle then runs posted work such as the first
 * navigation.
 */
internal fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
private val MainActivity.host get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
internal fun MainActivity.page() = host.navController.currentDestination?.id
/**
 * Throws if the nav host has no primary fragment yet.
 */
internal fun MainActivity.fragment() = host.childFragmentManager.primaryNavigationFragment!!
internal fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
/** Title/subtitle of an InfoListItemView row, and a tap on its action icon. */
internal fun MainActivity.row(id: Int, part: Int = R.id.viewListItemSubtitle) =
    findViewById<View>(id).findViewById<TextView>(part).text.toString()
/**
 * The click goes to the row's action icon, not to the row.
 */
internal fun MainActivity.rowAction(id: Int) { findViewById<View>(id).findViewById<View>(R.id.viewListItemActionIcon).performClick(); idle() }
/** The latest dialog (framework or appcompat AlertDialog): its message, and a press on one of its buttons. */
internal fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
/**
 * The framework and appcompat AlertDialog classes are unrelated, so each needs its own getButton;
 * a dialog of any other type fails the cast.
 */
internal fun press(which: Int = BUTTON_POSITIVE) {
    when (val d = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> d.getButton(which)
        else -> (d as androidx.appcompat.app.AlertDialog).getButton(which)
    }.performClick()
    idle()
}
/** What the device-credential prompt hands its callback on success (the constructor is package-private). */
internal val credentialAccepted: BiometricPrompt.AuthenticationResult = BiometricPrompt.AuthenticationResult::class.java
    .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
    .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)

/** "+" on the Plus page, the stand-in connects and bonds, its data reaches DATA_FETCHED; the app then shows Home. */
internal fun pairFromPlus(activity: MainActivity, host: AppHost) {
    activity.click(R.id.pagePlusPhonePlus)
    assertTrue(host.deliverStarts())
    val immo = host.immobilizer
    immo.connectAndBond()
    idle(5000)
    // Answers what the app notified so far; the rest of the exchange completes while waitFor
    // polls.
    immo.answerPending()
    assertTrue(immo.waitFor { activity.viewModel.serviceState.value == ServiceState.DATA_FETCHED })
    idle()
    assertEquals(R.id.homePage, activity.page())
}

/** The app started without a pairing and paired from the Plus page. */
internal fun pairedActivity(setup: ImmoState.() -> Unit = {}): Pair<MainActivity, ImmobilizerStandIn> {
    val host = AppHost()
    val activity = launch()
    host.immobilizer.state.setup()
    pairFromPlus(activity, host)
    return activity to host.immobilizer
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class])
class HomePlusMenuPagesTest {

    /**
     * Setting bondedDevice before launch makes the app open on Home without a pairing.
     */
    private fun storedPairing(): MainActivity { App.appHelper!!.bondedDevice = IMMO; return launch() }

    /** Home's hamburger, Menu → Remove pairing, OK in both dialogs, and the device credential accepted. */
    private fun removePairing(activity: MainActivity) {
        activity.click(R.id.pageHomeHamburger)
        activity.rowAction(R.id.pageMenuRemovePairing)
        // Two confirm dialogs in turn; each press idles, so the second dialog exists before the
        // second press.
        press()
        press()
        // The credential prompt is bypassed by calling MenuPage's callback with an accepted
        // result.
        BiometricCallback(activity.fragment() as MenuPage).onAuthenticationSucceeded(credentialAccepted)
    }

    @Test
    fun homeShowsEachAvailableKeychainWithItsLabelAndATapOpensIt() {
        // The label is stored under slot 1's MAC before pairing, so Home shows it in place of a
        // default name.
        App.appHelper!!.keychainPreferences.edit().putString("A1B2C3D4E5F6", "Garage").commit()
        val (activity, _) = pairedActivity()
        val circle = activity.findViewById<ViewGroup>(R.id.pageHomeKeychains)
        // Keychains start at child 2; with the default ImmoState these are slot 1 (type 2) and
        // slot 2 (type 0, shown as Android).
        val views = (2 until circle.childCount).map { circle.getChildAt(it) }
        assertEquals(listOf("Garage", "2(Android)"), views.map { it.findViewById<TextView>(R.id.viewKeychainName).text.toString() })

        views[1].findViewById<View>(R.id.viewKeychainImage).performClick()
        idle()
        assertEquals(R.id.keychainPage, activity.page())
        // views[1] is slot 2, so the page opens with device number 2.
        assertEquals(2, (activity.fragment() as KeychainPage).keychain.deviceNumber)
    }

    @Test
    fun plusButtonIsEnabledOnlyAtDataFetched() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.pagePlusButton)
        for (state in ServiceState.values()) {
            // Each state is set on the view model directly; the idle lets the observer update the
            // button before the check.
            activity.viewModel.serviceState.value = state
            idle()
            // The state's name is the failure message, so a failure names the state that broke the
            // rule.
            assertEquals(state.name, state == ServiceState.DATA_FETCHED, button.isEnabled)
        }
    }

    @Test
    fun menuIsFullFromTheHamburgerAndCompactFromTheCar() {
        val activity = storedPairing()
        val rows = listOf(R.id.pageMenuLanguage, R.id.pageMenuAboutApp, R.id.pageMenuRemovePairing)
        // Home's fragment lifecycle, captured before leaving, so its observers can be counted once
        // Home is shown again.
        val home = activity.fragment().lifecycle as LifecycleRegistry
        val observers = home.observerCount
        activity.click(R.id.pageHomeHamburger)
        assertEquals(R.id.menuPage, activity.page())
        // The hamburger opens the full menu, with all three rows visible.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), rows.map { activity.findViewById<View>(it).visibility })
        assertEquals("Version 1.1.31", activity.row(R.id.pageMenuAboutApp))
        // Subtitles show where the layout asks for them: About and Boot service, not Language.
        fun subtitle(row: Int, id: Int = R.id.viewListItemSubtitle) = activity.findViewById<View>(row).findViewById<View>(id).visibility
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(subtitle(R.id.pageMenuAboutApp),
            subtitle(R.id.pageMenuConnectable, R.id.viewListSwitchItemSubtitle), subtitle(R.id.pageMenuLanguage)))

        activity.click(R.id.pageMenuHamburger)
        assertEquals(observers, home.observerCount) // Home's new view does not add to the old one's observer
        // The car in the keychain circle opens the same page in compact mode, which hides these
        // rows.
        activity.click(R.id.viewCircularKeychainCar)
        assertEquals(R.id.menuPage, activity.page())
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), rows.map { activity.findViewById<View>(it).visibility })
    }

    @Test
    fun bootSwitchChangesOnlyWhenConfirmedAndStoresIt() {
        val activity = storedPairing()
        activity.click(R.id.pageHomeHamburger)
        // Returns the actions of the startService calls ServiceRequests recorded since the last
        // call, and clears them; binds are not in that list.
        fun started() = ServiceRequests.starts.map { it.action }.also { ServiceRequests.starts.clear() }
        // Drops the starts made during launch and navigation.
        started()
        val switch = activity.findViewById<View>(R.id.pageMenuConnectable).findViewById<SwitchCompat>(R.id.viewListSwitchItemAction)

        // The click only asks; neither the switch nor the stored flag may change until the dialog
        // is answered.
        switch.performClick()
        idle()
        assertTrue(switch.isChecked && App.appHelper!!.enableServiceBoot) // nothing before the answer
        // Confirming turns both off and sends exactly one start, with the DISBAND action.
        press()
        assertFalse(switch.isChecked || App.appHelper!!.enableServiceBoot)
        assertEquals("Boot service off", activity.row(R.id.pageMenuConnectable, R.id.viewListSwitchItemSubtitle))
        assertEquals(listOf(BluetoothServiceAction.DISBAND.id), started())

        switch.performClick()
        idle()
        press()
        assertTrue(switch.isChecked && App.appHelper!!.enableServiceBoot)
        // Confirming the switch back on stores it and starts the service with START.
        assertEquals(listOf(BluetoothServiceAction.START.id), started())
    }

    @Test
    fun aSearchThatTimedOutStartsAgainFromPlus() {
        val host = AppHost()
        val activity = launch()
        activity.click(R.id.pagePlusPhonePlus)
        assertTrue(host.deliverStarts())
        assertEquals(ServiceState.SEARCHING, activity.viewModel.serviceState.value)
        // After 15 seconds of looper time with no connection the search has given up, back at
        // DISBAND with a toast.
        idle(15000)
        assertEquals(ServiceState.DISBAND, activity.viewModel.serviceState.value)
        assertEquals("Unable to connect to the immobilizer.", ShadowToast.getTextOfLatestToast())
        // A fresh pairing from Plus must still succeed after the timeout.
        pairFromPlus(activity, host)
    }

    @Test
    fun afterRemovePairingANewPairingFromPlusWorks() {
        val host = AppHost()
        val activity = launch()
        pairFromPlus(activity, host)
        host.immobilizer.disconnect() // Remove pairing is offered once the immobilizer is away
        // Five seconds for the app to register the disconnection before Menu is opened.
        idle(5000)
        removePairing(activity)
        assertTrue(host.immobilizer.waitFor { activity.viewModel.serviceState.value == ServiceState.UNPAIR })
        // Two back presses, each idled, must end on Plus now that no pairing is stored.
        repeat(2) { activity.onBackPressed(); idle() }
        assertEquals(R.id.plusPage, activity.page())
        pairFromPlus(activity, host)
    }

    @Test
    fun removePairingThroughItsDialogsAndASuccessfulPromptUnpairs() {
        App.appHelper!!.bondedDevice = IMMO
        val host = AppHost()
        val activity = launch()
        idle(3000) // DelayedServiceStartTask starts the service for the stored pairing; the immobilizer is away
        assertTrue(host.deliverStarts())
        removePairing(activity)
        assertTrue(host.immobilizer.waitFor { activity.viewModel.serviceState.value == ServiceState.UNPAIR })
        // Unpairing clears the stored MAC, and the service calls stopSelf rather than being
        // stopped from outside.
        assertNull(App.appHelper!!.bondedDevice)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }
}
