/*
 * Fragment for the settings page that shares the activity's MainViewModel and redraws from its
 * deviceListState. onCreateView fetches the view model and inflates the layout. onViewCreated
 * wires the two click listeners and then starts observing, with the observer tied to
 * viewLifecycleOwner so it stops with the view.
 */
package com.brinovio.canblu.view.pages.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.fragment.MainFragment
import unnamed.SettingsClickListener
import app.canbus.client.view.activities.main.MainViewModel
import app.ui.settings.binding.SettingsStateObserver
import com.brinovio.canblu.R

/**
 * Page with a button and a hamburger icon, both handled by SettingsClickListener, told apart
 * by index 0 and 1.
 */
class SettingsPage : MainFragment() {

    lateinit var viewModel: MainViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The provider is scoped to the activity, so fragments of the same activity share one
        // instance; activity!! throws if the page is not attached.
        viewModel = ViewModelProvider(activity!!).get(MainViewModel::class.java)
        return inflater.inflate(R.layout.page_settings, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.pageSettingsButton).setOnClickListener(
            SettingsClickListener(0, this)
        )
        requireView().findViewById<ImageView>(R.id.pageSettingsHamburger).setOnClickListener(
            SettingsClickListener(1, this)
        )

        viewModel.deviceListState.observe(
            viewLifecycleOwner,
            SettingsStateObserver(this)
        )
    }

    companion object {
        const val NO_FLAGS = 0
    }

}
