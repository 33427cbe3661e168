/*
 * Builds the menu page and puts sensitive actions behind device-credential authentication.
 * onViewCreated wires each list item: the service-boot switch, device info and settings. Language
 * and about-app are added too, unless the navigation argument selects COMPACT mode. A guarded
 * action goes through showBiometricPrompt, which records it in pendingRequest and starts the
 * prompt created in onCreate. handleBiometricRequest then performs the action and resets
 * pendingRequest to NONE. The main activity is told the connection is lost when a prompt starts,
 * and told it is established once a request is handled.
 */
package com.brinovio.canblu.view.pages.menu

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.fragment.MainFragment
import app.canbus.client.view.activities.main.MainViewModel
import app.menu.listeners.AboutAppNavigator
import app.menu.listeners.BiometricCallback
import app.menu.listeners.BootSubtitleUpdater
import app.menu.listeners.BootSwitchChangeHandler
import app.menu.listeners.DismissDialogListener
import app.menu.listeners.LanguageClickListener
import app.menu.listeners.LanguageNavigator
import app.menu.listeners.MainControlInfoClickListener
import app.menu.listeners.MenuPageArgs
import app.menu.listeners.MenuStateObserver
import app.menu.listeners.NavigateAboutClickListener
import app.menu.listeners.SettingsClickListener
import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.list_items.InfoListItemView
import com.brinovio.canblu.view.components.list_items.SwitchListItemView
import unnamed.MenuClickListener

class MenuPage : MainFragment() {
    lateinit var viewModel: MainViewModel

    // Biometric handling state
    var biometricPrompt: BiometricPrompt? = null
    /**
     * Holds the action awaiting authentication. showBiometricPrompt or onResume sets it, and every
     * handleBiometricRequest call returns it to NONE.
     */
    var pendingRequest = BiometricRequest.NONE
    var ignoreNextBootSwitchChange = false
    /**
     * Checked in onResume: when true, it is cleared first and navigation to Settings runs once,
     * without a prompt.
     */
    var shouldNavigateToSettings = false
    /**
     * REMOVE_PAIRING only acts while this is false.
     */
    var isConnected = false

    // ──────────────────────────────────────────────────────────────────────────────────────────
    val menuArgs: MenuPageArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Activity-scoped, so this is the same MainViewModel the other pages obtain from the
        // activity.
        viewModel = ViewModelProvider(activity!!).get(MainViewModel::class.java)
        return inflater.inflate(R.layout.page_menu, container, false)
    }

    // ──────────────────────────────────────────────────────────────────────────────────────────
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.pageMenuButton)
            .setOnClickListener(MenuClickListener(0, this))
        requireView().findViewById<ImageView>(R.id.pageMenuHamburger)
            .setOnClickListener(MenuClickListener(1, this))

        viewModel.deviceListState.observe(viewLifecycleOwner, MenuStateObserver(this))

        requireView().findViewById<SwitchListItemView>(R.id.pageMenuConnectable).let { switch ->
            val subtitleUpdater = BootSubtitleUpdater(switch)

            // Without a bonded device the switch is hidden and the boot flag is forced to true. A
            // null appHelper leaves the preference untouched, but the switch is still hidden.
            if (App.appHelper?.bondedDevice == null) {
                if (App.appHelper?.enableServiceBoot == false) {
                    App.appHelper?.enableServiceBoot = true
                }
                requireView().findViewById<SwitchListItemView>(R.id.pageMenuConnectable)
                    .visibility = View.GONE
            } else {
                requireView().findViewById<SwitchListItemView>(R.id.pageMenuConnectable)
                    .visibility = View.VISIBLE
            }

            // Set subtitle before wiring the toggle.
            subtitleUpdater.updateBootSubtitle()
            // Set initial state from preferences.
            switch.setInitialState(App.appHelper?.enableServiceBoot ?: false)
            // Register listener.
            switch.setOnCheckedAction(BootSwitchChangeHandler(switch, subtitleUpdater, this))
        }

        requireView().findViewById<InfoListItemView>(R.id.pageMenuDeviceInfo).let {
            it.setOnClickListener(MainControlInfoClickListener(this))
        }

        requireView().findViewById<InfoListItemView>(R.id.pageMenuSettings).let {
            // Hide separator in COMPACT mode
            it.setSeparatorVisibility(menuArgs.menuMode != PageMenuMode.COMPACT)
            it.setOnClickListener(SettingsClickListener(this))
        }

        // COMPACT hides both the Language and About App items, as well as the Settings separator;
        // any other mode shows them with their navigators.
        if (menuArgs.menuMode == PageMenuMode.COMPACT) {
            // If in COMPACT mode, hide the Language menu item
            requireView().findViewById<InfoListItemView>(R.id.pageMenuLanguage).let {
                it.visibility = View.GONE
            }
        } else {
            // Otherwise, set click action to navigate to the Language page
            val navigator = LanguageNavigator(this)
            requireView().findViewById<InfoListItemView>(R.id.pageMenuLanguage).let {
                // Show the Language menu item
                it.visibility = View.VISIBLE
                // Set click listener to navigate to the Language page
                it.setOnClickListener(LanguageClickListener(navigator))
            }
        }

        if (menuArgs.menuMode == PageMenuMode.COMPACT) {
            // If in COMPACT mode, hide the About App menu item
            requireView().findViewById<InfoListItemView>(R.id.pageMenuAboutApp).let {
                it.visibility = View.GONE
            }
        } else {
            val navigator = AboutAppNavigator(this)
            requireView().findViewById<InfoListItemView>(R.id.pageMenuAboutApp).let {
                // Show the About App menu item
                it.visibility = View.VISIBLE
                it.setSubtitle(
                    it.context.getString(R.string.page_menu_about_app_subtitle, "1.1.31")
                )
                // Set click listener to navigate to the About page
                it.setOnClickListener(NavigateAboutClickListener(navigator))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate because an androidx BiometricPrompt must be constructed before the
        // fragment starts; until then the nullable field makes showBiometricPrompt skip
        // authenticate.
        biometricPrompt =
            BiometricPrompt(this, ContextCompat.getMainExecutor(context!!), BiometricCallback(this))
    }

    /**
     * Performs the authenticated action, then reports the connection established and clears
     * pendingRequest, whatever the request was.
     */
    fun handleBiometricRequest(request: BiometricRequest) {
        when (request) {
            BiometricRequest.NAV_TO_SETTINGS -> {
                // Navigation to the Settings page
                val action = ActionOnlyNavDirections(R.id.action_menuPage_to_settingsPage)
                findNavController().let {
                    // The action id belongs to the menu destination, and NavController throws when
                    // asked to navigate an action unknown to the current destination. So a repeat
                    // call after the navigation has already happened is ignored.
                    if (it.currentDestination?.id == R.id.menuPage) {
                        findNavController().navigate(action)
                    }
                }
            }

            BiometricRequest.REMOVE_PAIRING -> {
                // Remove pairing from the device
                if (!isConnected) {
                    // Acts only while disconnected and bonded. The disconnect is followed by
                    // forcing enableServiceBoot to true, the same state onViewCreated sets when no
                    // device is bonded.
                    if (App.appHelper?.bondedDevice != null) {
                        mainActivity?.onConnectionEstablished()
                        mainActivity?.disconnect()
                        App.appHelper?.enableServiceBoot = true
                    }
                }
            }

            BiometricRequest.NONE -> {
                // Nothing to handle.
            }
        }

        // Runs for every request, including NONE, and also on the REMOVE_PAIRING path that has
        // already called it.
        mainActivity?.onConnectionEstablished()
        pendingRequest = BiometricRequest.NONE
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before handling so a later resume does not navigate again;
        // pendingRequest is set here and then reset to NONE by the handler.
        if (shouldNavigateToSettings) {
            shouldNavigateToSettings = false
            pendingRequest = BiometricRequest.NAV_TO_SETTINGS
            // Navigate to the settings page.
            handleBiometricRequest(pendingRequest)
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0

        fun showBiometricPrompt(menuPage: MenuPage, request: BiometricRequest) {
            // A page without a context yields an empty title and description instead of throwing.
            val description = menuPage.context?.getString(request.messageRes).orEmpty()
            val title = menuPage.context?.getString(R.string.page_settings_authorization_title)
                .orEmpty()

            val promptBuilder = BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(true)
                .setDescription(description) // Explain why auth is required.
                .setTitle(title) // Set the title.

            // Q is API 29. On API 30 and later the allowed authenticators are set to
            // DEVICE_CREDENTIAL, while API 29 and below use setDeviceCredentialAllowed(true), so
            // API 29 itself takes the older call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            } else {
                promptBuilder.setDeviceCredentialAllowed(true)
            }

            val promptInfo = promptBuilder.build()

            // The request is stored and the connection reported lost before authentication starts,
            // so both are in place when a callback arrives.
            menuPage.pendingRequest = request
            menuPage.mainActivity?.onConnectionLost()
            menuPage.biometricPrompt?.authenticate(promptInfo)
        }

        /**
         * Shows a one-button message dialog in the CustomAlertDialog style; message is a string
         * resource id, and DismissDialogListener handles the OK button.
         */
        fun showMessageDialog(menuPage: MenuPage, message: Int) {
            AlertDialog.Builder(
                menuPage.activity,
                R.style.CustomAlertDialog
            )
                .setMessage(message)
                .setPositiveButton(
                    R.string.common_ok, DismissDialogListener
                )
                .show()
        }
    }
}
