/*
 * Inflates the about layout and, in onViewCreated, wires the hamburger to the activity sidebar.
 * The three info rows and the bottom button each get an AboutAppClickListener built with this
 * fragment and its own integer code, from 1 to 4. It then fills the version row from a format
 * string and makes the manual row visible.
 */
package com.brinovio.canblu.view.pages.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import app.fragment.MainFragment
import com.brinovio.canblu.view.activities.main.MainActivity
import com.brinovio.canblu.R
import com.brinovio.canblu.view.components.list_items.InfoListItemView
import unnamed.AboutAppClickListener

/**
 * Static info page. Each row opens its target through AboutAppClickListener, and the button brings
 * the Home page.
 */
class AboutAppPage : MainFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.page_about_app, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The safe cast and the safe call mean the tap does nothing while the fragment has no
        // activity.
        requireView().findViewById<ImageView>(R.id.pageAboutAppHamburger).setOnClickListener {
            (activity as MainActivity?)?.toggleSidebar()
        }
        requireView().findViewById<InfoListItemView>(R.id.pageAboutAppManual).setOnClickListener {
            // A new listener is built on every tap. The integer alone tells the shared listener
            // class which row was tapped, so each row's code must stay distinct.
            AboutAppClickListener(1, this).onClick(it)
        }
        requireView().findViewById<InfoListItemView>(R.id.pageAboutAppSupport).setOnClickListener {
            AboutAppClickListener(2, this).onClick(it)
        }
        requireView().findViewById<InfoListItemView>(R.id.pageAboutAppBattery).setOnClickListener {
            AboutAppClickListener(3, this).onClick(it)
        }
        requireView().findViewById<Button>(R.id.pageAboutAppButton).setOnClickListener {
            AboutAppClickListener(4, this).onClick(it)
        }
        // The format string receives the date first and the version second, in that argument
        // order.
        val lastModifiedDate = "2022-08-16"
        val appVersion = "1.1.31"
        // context is null once the fragment is detached, and then getString is never called.
        requireView().findViewById<InfoListItemView>(R.id.pageAboutAppAppVersion).setTitle(
            context?.getString(
                R.string.page_about_app_app_version,
                lastModifiedDate,
                appVersion
            )
        )

        // This forces the manual row visible whatever visibility the layout declares for it.
        val pageAboutAppManual = requireView().findViewById<InfoListItemView>(R.id.pageAboutAppManual)
        pageAboutAppManual.visibility = VISIBLE
    }
}
