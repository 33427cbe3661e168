/*
 * Shows the home page. The layout is inflated with the activity-scoped MainViewModel.
 * onViewCreated then wires the button and hamburger listeners, hands the keychain circle the view
 * lifecycle, and fills the service-mode label from App.appHelper. Listener objects that receive
 * the page then observe the device list and service state, so the shown state follows LiveData
 * updates while the view exists. The keychain handler lets the hamburger listener pause the circle
 * before the page is left.
 */
package com.brinovio.canblu.view.pages.home

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.fragment.MainFragment
import app.canbus.client.view.activities.main.MainViewModel
import app.home.actions.EmptyClickListener
import app.home.actions.KeychainListObserver
import app.home.actions.MenuClickListener
import app.home.actions.ServiceStateObserver
import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView

class HomePage : MainFragment() {

    /**
     * Set in onCreateView, so it must not be read before the view is inflated.
     */
    lateinit var viewModel: MainViewModel
    val keychainViewHandler = KeychainViewHandler()

    // Used by the hamburger's listener: pauses the keychain circle (stops its waves and detaches
    // their listeners) before the page is left.
    class KeychainViewHandler {
        fun beforeNavigate(view: CircularKeychainView) = view.onPause()
    }

    // ──────────────── lifecycle & view setup ────────────────
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Scoping the provider to the activity gives the same MainViewModel instance that the
        // other pages obtain the same way; the !! throws if the fragment is not attached.
        viewModel = ViewModelProvider(activity!!).get(MainViewModel::class.java)
        return inflater.inflate(
            R.layout.page_home,
            container,
            false
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is usually gone at this point, so there may be nothing to detach
        view?.findViewById<CircularKeychainView>(R.id.pageHomeKeychains)?.let {
            lifecycle.removeObserver(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Attach actions/listener
        requireView().findViewById<Button>(R.id.pageHomeButton)
            .setOnClickListener(EmptyClickListener)
        requireView().findViewById<ImageView>(R.id.pageHomeHamburger)
            .setOnClickListener(MenuClickListener(this))
        val keychains = requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains)
        // The keychain view gets the view's lifecycle and is registered as its observer, so it is
        // dropped with the view.
        keychains.setLifecycle(viewLifecycleOwner.lifecycle)
        viewLifecycleOwner.lifecycle.addObserver(requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains))
        // Compared with true because appHelper may be null: a null helper and a false flag both
        // take the plain not-available text.
        if (App.appHelper?.enableServiceBoot == true) {
            val serviceLabel = context!!.getString(R.string.page_home_service_mode)
            val funcionalityNotAvailableLabel =
                context!!.getString(R.string.page_home_car_protection_off)
            val serviceText =
                serviceLabel + " - " + funcionalityNotAvailableLabel
            val spannable = SpannableStringBuilder(serviceText)
            // Only the label part gets this colour. With a 12-character label the span covers
            // indices 0 to 11, and the separator and the protection-off text keep the default
            // colour. EXCLUSIVE_INCLUSIVE would also colour text later inserted right after the
            // label.
            val onColour = context!!.getColor(R.color.wave_service_mode)

            // Colour the “Service mode” section
            spannable.setSpan(
                ForegroundColorSpan(onColour),
                0,
                serviceLabel.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )

            // Apply to the TextView
            requireView().findViewById<TextView>(R.id.pageHomeServiceModeOn).apply {
                text = spannable
            }
        } else {
            requireView().findViewById<TextView>(R.id.pageHomeServiceModeOn).text =
                context?.getString(R.string.page_home_funcionality_not_available)
        }

        // Both observers are bound to viewLifecycleOwner, so they stop receiving updates when the
        // view is destroyed and are attached again on the next onViewCreated.
        viewModel.deviceListState.observe(viewLifecycleOwner, KeychainListObserver(this))
        viewModel.serviceState.observe(viewLifecycleOwner, ServiceStateObserver(this))
    }
}
