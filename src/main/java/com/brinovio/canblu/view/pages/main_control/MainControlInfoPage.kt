/*
 * Shows the main control info page. It shares the activity-scoped MainViewModel and gives the
 * hamburger and the button MainControlInfoClickListener instances, told apart by index 0 or 1.
 * InfoPageBinder fills the page from deviceListState.
 */
package com.brinovio.canblu.view.pages.main_control

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.fragment.MainFragment
import app.canbus.client.view.activities.main.MainViewModel
import app.pincode.dialog.InfoPageBinder
import com.brinovio.canblu.R
import unnamed.MainControlInfoClickListener

class MainControlInfoPage : MainFragment() {

    lateinit var viewModel: MainViewModel

    // ───────────────────────────────────  VIEW INITIALIZATION & LIFECYCLE  ───────────────────────────────────
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Obtained before the view is inflated so onViewCreated can observe it; the !! throws when
        // the fragment has no activity.
        viewModel = ViewModelProvider(activity!!).get(MainViewModel::class.java)
        return inflater.inflate(R.layout.page_main_control_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Listeners are attached per view, and the binder observes with viewLifecycleOwner, so its
        // updates stop once this view is destroyed.
        requireView().findViewById<ImageView>(R.id.pageMainControlInfoHamburger)
            .setOnClickListener(
            MainControlInfoClickListener(
                0,
                this
            )
        )
        requireView().findViewById<Button>(R.id.pageMainControlInfoButton)
            .setOnClickListener(
                MainControlInfoClickListener(
                    1,
                    this
                )
            )
        // ───────────────────────  PAGE DATA BINDING & OBSERVERS  ───────────────────────
        viewModel.deviceListState.observe(viewLifecycleOwner, InfoPageBinder(this))
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
