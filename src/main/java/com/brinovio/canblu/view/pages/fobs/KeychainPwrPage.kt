/*
 * Inflates the keychain power layout; the hamburger toggles the activity sidebar, and the button
 * leaves the page.
 */
package com.brinovio.canblu.view.pages.fobs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import app.fragment.MainFragment
import com.brinovio.canblu.view.activities.main.MainActivity
import com.brinovio.canblu.R

class KeychainPwrPage : MainFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.page_keychain_pwr, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.pageKeychainPwrHamburger).setOnClickListener {
            (activity as MainActivity?)?.toggleSidebar()
        }

        requireView().findViewById<Button>(R.id.pageKeychainPwrButton).setOnClickListener {
            // This returns to whichever destination navigated here; on an empty back stack
            // popBackStack returns false and nothing happens.
            findNavController().popBackStack()
        }
    }
}
