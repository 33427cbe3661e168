/*
 * Fragment for the plus page that shares the activity's MainViewModel and redraws from its
 * serviceState. onCreateView fetches the view model and inflates the layout. onViewCreated then
 * wires the click listeners, resolves the colors and only afterwards starts observing, so the
 * colors are set before any state update arrives. The observer is tied to viewLifecycleOwner, so
 * it stops with the view.
 */
package com.brinovio.canblu.view.pages.plus

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.fragment.MainFragment
import unnamed.PlusClickListener
import app.canbus.client.view.activities.main.MainViewModel
import app.ui.plus.binding.PlusStateObserver
import com.brinovio.canblu.R

/**
 * Page with three tappable views that all use PlusClickListener, told apart by index 0, 1 and
 * 2.
 */
class PlusPage : MainFragment() {

    /**
     * The color fields stay 0 until onViewCreated resolves them from resources.
     */
    var buttonColor: Int = 0
    var buttonDisabledColor: Int = 0

    var notConnectedColor: Int = 0
    var connectedColor: Int = 0

    /**
     * Set in onCreateView from the activity-scoped provider, so fragments of the same activity
     * share one instance; reading it earlier throws.
     */
    lateinit var viewModel: MainViewModel

    val isNightMode: Boolean
        get() {
            // Without a context, resources or configuration, the page reports day mode.
            val uiMode = context?.resources?.configuration?.uiMode ?: return false
            // uiMode also carries the UI type bits: a normal-type night configuration masks down
            // to UI_MODE_NIGHT_YES and returns true, while UI_MODE_NIGHT_UNDEFINED returns false.
            val nightModeFlags = uiMode and Configuration.UI_MODE_NIGHT_MASK
            return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(activity!!).get(MainViewModel::class.java)
        return inflater.inflate(R.layout.page_plus, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.pagePlusHamburger).setOnClickListener(PlusClickListener(0, this))
        requireView().findViewById<Button>(R.id.pagePlusButton).setOnClickListener(PlusClickListener(1, this))
        requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).setOnClickListener(PlusClickListener(2, this))

        buttonColor = ContextCompat.getColor(context!!, R.color.seo_canblu_button)
        buttonDisabledColor = ContextCompat.getColor(context!!, R.color.seo_canblu_button_disabled)

        notConnectedColor = ContextCompat.getColor(context!!, R.color.wave_not_connected)
        connectedColor = ContextCompat.getColor(context!!, R.color.wave_connected)

        viewModel.serviceState.observe(
            viewLifecycleOwner,
            PlusStateObserver(this)
        )
    }

    companion object {
        const val NO_FLAGS = 0
    }

}
