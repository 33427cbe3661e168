/*
 * Fills the eight subtitles of the controller info page from each CanbusState this observer
 * receives, and arms a hidden PIN unlock on the program number row. Every call makes a fresh tap
 * counter and PinUnlockTimer and hands both to the PinTapListener it attaches, so the tap count
 * behind a new listener starts at zero. Most rows show the known value, a downloading text while
 * connected and the value is still unknown, and an empty subtitle otherwise.
 */
package app.pincode.dialog

import androidx.lifecycle.Observer
import app.canbus.control.CanbusState
import app.canbus.control.MainControlInfo
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.data.KeychainType.KEYCHAIN
import com.brinovio.canblu.bluetooth.data.KeychainType.SMARTPHONE
import com.brinovio.canblu.bluetooth.data.KeychainType.SMARTPHONE_IOS
import com.brinovio.canblu.view.components.list_items.InfoListItemView
import com.brinovio.canblu.view.pages.main_control.MainControlInfoPage
import kotlin.jvm.internal.Ref

/**
 * PIN Dialog / Info Page Binder
 */

class InfoPageBinder<T>(private val page: MainControlInfoPage) : Observer<T> {

    /**
     * Rewrites all eight rows on every call, so each state fully replaces what the page showed
     * before.
     */
    override fun onChanged(value: T) {

        // The cast is unchecked: an observer attached to data that is not a CanbusState throws
        // ClassCastException here.
        val result = value as CanbusState

        // Tap count shared with the timer below: PinTapListener adds one per press, and the timer
        // reads it and resets it after a 1000 ms pause, needing exactly 10.
        val tapCounter = Ref.IntRef()

        val pinValue: String?

        val unlockTimer = PinUnlockTimer(page, tapCounter, 10, 1000L, 1000L, 1000L)

        // true, false and null give in memory, not available and downloading; with a null context
        // the subtitle is null.
        pinValue = when {
            result.pin == true -> page.context?.getString(R.string.page_main_control_info_pincode_in_memory)
            result.pin == false -> page.context?.getString(R.string.page_main_control_info_pincode_not_available)
            else -> page.context?.getString(R.string.page_main_control_info_downloading_info)
        }

        /* 1. Pin */
        val pinInfo: InfoListItemView = page.requireView().findViewById(R.id.pageMainControlInfoPin)
        // A known PIN state stays visible after a disconnect; an unknown one shows as downloading
        // only while connected.
        pinInfo.setSubtitle(if (result.pin != null || result.connected) pinValue else "")

        /* 2. Fobs amount */
        val fobsValue: String?

        fobsValue = if (result.connectedDevices.isEmpty()) {
            // An empty connectedDevices list counts as not loaded yet, even when keychains already
            // has entries.
            page.context?.getString(R.string.page_main_control_info_downloading_info)
        } else {
            // Counts keychains entries whose type is KEYCHAIN; for example, two fobs and one phone
            // give 2.
            page.context?.getString(
                R.string.page_main_control_info_fobs_amout, result.keychains.filterValues { it.keychainType == KEYCHAIN }.size)
        }

        val fobsInfo: InfoListItemView = page.requireView().findViewById(R.id.pageMainControlInfoFobs)
        // Unlike the PIN row, both counts are blanked whenever the link is down.
        fobsInfo.setSubtitle(if (result.connected) fobsValue else "")

        /* 3. Smartphones amount */
        val phonesValue: String?

        phonesValue = if (result.connectedDevices.isEmpty()) {
            page.context?.getString(R.string.page_main_control_info_downloading_info)
        } else {
            // Android and iOS phones are counted together, and fobs are left out.
            page.context?.getString(
                R.string.page_main_control_info_phones_amout, result.keychains.filterValues { it.keychainType == SMARTPHONE || it.keychainType == SMARTPHONE_IOS }.size)
        }

        val phonesInfo: InfoListItemView = page.requireView().findViewById(R.id.pageMainControlInfoSmartphones)
        phonesInfo.setSubtitle(if (result.connected) phonesValue else "")

        /* 4. Program number */
        val programValue: String? = result.programNumber ?: page.context?.getString(R.string.page_main_control_info_downloading_info)
        val programInfo: InfoListItemView = page.requireView().findViewById(R.id.pageMainControlInfoCanbusProgramNumber)

        // Same rule as the PIN row: a known program number survives a disconnect.
        programInfo.setSubtitle(if (result.programNumber != null || result.connected) programValue else "")
        // Only this row takes taps, and the listener consumes each touch event it gets.
        programInfo.setOnTouchListener(PinTapListener(result, programValue, tapCounter, unlockTimer))

        /* 5. Program type */
        val typeValue: String? = result.programType ?: page.context?.getString(R.string.page_main_control_info_downloading_info)
        val typeInfo: InfoListItemView = page.requireView().findViewById(R.id.pageMainControlInfoCanbusProgramType)

        // Program type and CPU follow the program number rule.
        typeInfo.setSubtitle(if (result.programType != null || result.connected) typeValue else "")

        /* 6. CPU version */
        val cpuValue: String? = result.cpu ?: page.context?.getString(R.string.page_main_control_info_downloading_info)
        val cpuInfo: InfoListItemView = page.requireView().findViewById(R.id.pageMainControlInfoCanbusCpu)

        cpuInfo.setSubtitle(if (result.cpu != null || result.connected) cpuValue else "")

        /* 7. BLE program date */
        val mainControl: MainControlInfo? = result.mainControl
        val bleValue: String? = mainControl?.programDate

        // A null mainControl and a null or empty date all take the else branch.
        if (mainControl != null && bleValue?.isNotEmpty() == true) {
            page.requireView().findViewById<InfoListItemView>(R.id.pageMainControlInfoBleDate).setSubtitle("${mainControl.programDate} ${mainControl.programVersion}")
        } else {
            page.requireView().findViewById<InfoListItemView>(R.id.pageMainControlInfoBleDate).setSubtitle(if (result.connected) page.context?.getString(R.string.page_main_control_info_downloading_info) else "")
        }

        /* 8. CANBUS program date */
        val programDate: String? = result.programDate

        // Only the date is tested; an empty string counts as missing.
        if (programDate?.isNotEmpty() == true) {
            page.requireView().findViewById<InfoListItemView>(R.id.pageMainControlInfoCanbusProgramDate).setSubtitle("${result.programDate} ${result.programVersion}")
        } else {
            page.requireView().findViewById<InfoListItemView>(R.id.pageMainControlInfoCanbusProgramDate).setSubtitle(if (result.connected) page.context?.getString(R.string.page_main_control_info_downloading_info) else "")
        }
    }
}
