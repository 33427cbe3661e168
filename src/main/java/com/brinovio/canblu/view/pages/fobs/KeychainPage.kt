/*
 * Shows one keychain received as a navigation argument and renders its name, state, power, battery
 * and program info in showKeychainDetails. The fragment hands itself to KeychainBiometricCallback,
 * KeychainClickListener, KeychainRemoveAction and KeychainUpdateObserver, which is why several
 * fields are public. The setup order matters: onCreate builds the biometric prompt, onCreateView
 * sets the keychain and view model, and onViewCreated wires the rows and renders. Removal runs
 * through pendingRemovalNumber and the two KeychainRemoveAction codes, and navigateBack reports
 * the removal to the activity before leaving.
 */
package com.brinovio.canblu.view.pages.fobs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.fragment.MainFragment
import app.canbus.client.view.activities.main.MainViewModel
import com.brinovio.canblu.view.activities.main.MainActivity
import app.keychain.page.KeychainBiometricCallback
import app.keychain.page.KeychainPageArgs
import app.keychain.page.KeychainUpdateObserver
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.data.Keychain
import com.brinovio.canblu.bluetooth.data.KeychainState
import com.brinovio.canblu.bluetooth.data.KeychainType
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.list_items.InfoListItemView
import unnamed.KeychainClickListener
import unnamed.KeychainRemoveAction

class KeychainPage : MainFragment() {

    /**
     * The navArgs delegate reads the fragment arguments lazily, on first access in onCreateView.
     */
    private val navArgsLazy: KeychainPageArgs by navArgs()
    /**
     * It must be assigned before showKeychainDetails or navigateBack run. Those methods read this
     * field each time, so assigning a new keychain and calling showKeychainDetails re-renders the
     * page.
     */
    lateinit var keychain: Keychain
    var isDeviceReady = false
    /**
     * It stays 0 until the remove row is tapped. For example, tapping on device 3 sets it to 3,
     * and later renders of a smartphone-type device 3 then hide the remove row.
     */
    var pendingRemovalNumber = 0
    /**
     * This holds the last shown bottom sheet so that onDestroy can close it.
     */
    var dialog: Dialog? = null
    lateinit var biometricPrompt: BiometricPrompt
    private lateinit var activityViewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Callbacks are delivered on the main executor, so KeychainBiometricCallback runs on the
        // UI thread.
        biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(requireContext()), KeychainBiometricCallback(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Activity-scoped, so the page reads the same device list the activity publishes.
        // The keychain is read here so it is set before onViewCreated renders it. Throws if the
        // fragment is detached.
        activityViewModel = ViewModelProvider(activity!!).get(MainViewModel::class.java)
        keychain = navArgsLazy.keychain

        return inflater.inflate(R.layout.page_keychain, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissing here keeps the sheet from staying on screen after the fragment is gone.
        // Clearing the field then drops the reference.
        dialog?.dismiss()
        dialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.pageKeychainHamburger).setOnClickListener {
            (activity as MainActivity?)?.toggleSidebar()
        }

        requireView().findViewById<Button>(R.id.pageKeychainButton).setOnClickListener {
            KeychainClickListener(1, this).onClick(it)
        }

        requireView().findViewById<InfoListItemView>(R.id.pageKeychainRemoveDevice).setActionItem {
            // The number is recorded before the action runs, so the action and any later render
            // already see it.
            pendingRemovalNumber = keychain.deviceNumber
            KeychainRemoveAction(0, this).invoke()
        }

        requireView().findViewById<InfoListItemView>(R.id.pageKeychainDeviceName).setActionItem {
            // On the device-name row, the action item opens the bottom sheet instead of acting
            // directly.
            showRemoveDeviceBottomSheet()

        }

        requireView().findViewById<InfoListItemView>(R.id.pageKeychainPwr).setOnClickListener {
            KeychainClickListener(2, this).onClick(it)
        }

        // The observer is bound to the view lifecycle, so updates stop when the view is destroyed
        // and resume with a recreated view.
        activityViewModel.deviceListState.observe(viewLifecycleOwner, KeychainUpdateObserver(this))

        // The first render uses the keychain from the navigation arguments, without waiting for
        // the view model.
        showKeychainDetails()
    }

    private fun showRemoveDeviceBottomSheet() {
        Dialog(requireContext(), R.style.SheetDialog).apply {
            setContentView(R.layout.page_keychain_remove_device_bottom_sheet)
            // findViewById on the dialog is nullable, so views missing from the sheet layout are
            // skipped.
            findViewById<InfoListItemView>(R.id.removeDeviceFromNumber)?.setSubtitle(
                "${keychain.deviceNumber}" + context.getString(R.string.page_keychain_keychain_rename_description)
            )
            findViewById<Button>(R.id.editButton)?.setOnClickListener {
                    // this@KeychainPage is needed because inside apply, this is the Dialog. The
                    // action runs before the sheet is dismissed.
                    KeychainRemoveAction(1, this@KeychainPage).invoke()
                dismiss()
            }
            findViewById<Button>(R.id.exitButton)?.setOnClickListener {
                dismiss()
            }
        }.also { dialog = it }.show()
    }

    fun navigateBack() {
        mainActivity?.onConnectionEstablished()

        // The smartphone flag is true only for SMARTPHONE; SMARTPHONE_IOS passes false. The back
        // stack is popped only after the activity has been told about the removal.
        mainActivity?.removeDevice(keychain.deviceNumber, keychain.keychainType == KeychainType.SMARTPHONE, keychain.keychainState == KeychainState.CONNECTED)

        findNavController().popBackStack()
    }

    fun showKeychainDetails() {
        // Names are stored per MAC address. A null helper or a blank name falls back to the device
        // number, so "" becomes "3".
        val deviceName: String? = App.appHelper?.getKeychainValue(keychain.macAddress)
        requireView().findViewById<InfoListItemView>(R.id.pageKeychainDeviceName).apply {
            setTitle(context.getString(R.string.page_keychain_keychain_name, keychain.deviceNumber))
            setSubtitle(deviceName.takeUnless { it.isNullOrBlank() } ?: keychain.deviceNumber.toString())
        }

        requireView().findViewById<InfoListItemView>(R.id.pageKeychainConnectionStatus).apply {
            setSubtitle(
                when (keychain.keychainState) {
                    KeychainState.DISCONNECTED -> {
                        context.getString(R.string.page_keychain_keychain_disconnected)
                    }
                    KeychainState.CONNECTED -> {
                        context.getString(R.string.page_keychain_keychain_in_range)
                    }
                    // No status text for any other state
                    else -> ""
                }
            )
        }

        // For example, a pwr of -70 renders as "-70 dBm".
        val pwr = "${keychain.pwr} dBm"
        // An exact 0f means no reading. Otherwise the value is formatted with two decimals and any
        // dot is swapped for a comma, so 2.956 becomes "2,96 V".
        val vbat = if (keychain.vbat == 0f) {
            this.context?.getString(R.string.page_keychain_vbat_not_available).orEmpty()
        } else {
            "${String.format("%.2f", keychain.vbat).replace(".", ",")} V"
        }

        // Only a disconnected KEYCHAIN appends the out-of-range text; every other type and state
        // shows the plain values.
        if(keychain.keychainType == KeychainType.KEYCHAIN) {
            if(keychain.keychainState == KeychainState.DISCONNECTED) {
                requireView().findViewById<InfoListItemView>(R.id.pageKeychainPwr).apply {
                    setSubtitle("$pwr ${this@KeychainPage.context?.getString(R.string.page_keychain_keychain_out_of_range)}")
                }
                requireView().findViewById<InfoListItemView>(R.id.pageKeychainVbat).apply {
                    setSubtitle("$vbat ${this@KeychainPage.context?.getString(R.string.page_keychain_keychain_out_of_range)}")
                }
            } else {
                requireView().findViewById<InfoListItemView>(R.id.pageKeychainPwr).apply {
                    setSubtitle(pwr)
                }

                requireView().findViewById<InfoListItemView>(R.id.pageKeychainVbat).apply {
                    setSubtitle(vbat)
                }
            }
        } else {
            requireView().findViewById<InfoListItemView>(R.id.pageKeychainPwr).apply {
                setSubtitle(pwr)
            }
            requireView().findViewById<InfoListItemView>(R.id.pageKeychainVbat).apply {
                setSubtitle(vbat)
            }
        }

        // The rows were filled above and are now hidden for both smartphone types. The status row
        // then loses its separator because it becomes the last visible row of that group.
        if (keychain.keychainType == KeychainType.SMARTPHONE || keychain.keychainType == KeychainType.SMARTPHONE_IOS) {
            requireView().findViewById<InfoListItemView>(R.id.pageKeychainPwr).visibility = GONE
            requireView().findViewById<InfoListItemView>(R.id.pageKeychainVbat).visibility = GONE

            requireView().findViewById<InfoListItemView>(R.id.pageKeychainConnectionStatus).apply {
                setSeparatorVisibility(false)
            }
        }

        requireView().findViewById<InfoListItemView>(R.id.pageKeychainRemoveDevice).apply {
            // This uses the same name-or-number fallback as the device-name row.
            setSubtitle(App.appHelper?.getKeychainValue(keychain.macAddress).takeUnless { it.isNullOrBlank() } ?: keychain.deviceNumber.toString())
        }

        requireView().findViewById<InfoListItemView>(R.id.pageKeychainProgramDate).apply {
            // For example, version 5 renders as the program date followed by " rev.5".
            setSubtitle("${keychain.programDate} rev.${keychain.programVersion}")
        }

        if (keychain.keychainType == KeychainType.SMARTPHONE || keychain.keychainType == KeychainType.SMARTPHONE_IOS) {
            requireView().findViewById<InfoListItemView>(R.id.pageKeychainRemoveDevice).setSeparatorVisibility(false)
            requireView().findViewById<InfoListItemView>(R.id.pageKeychainProgramDate).setItemIcon(R.drawable.icon_ble_date)

            // Nothing in this class sets the row back to visible after it is hidden.
            if (pendingRemovalNumber == keychain.deviceNumber) {
                requireView().findViewById<InfoListItemView>(R.id.pageKeychainRemoveDevice).visibility = GONE
            }
        }
    }
}
