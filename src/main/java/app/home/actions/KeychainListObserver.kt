/*
 * Redraws the home page keychain circle and the service-mode label each time the observed value
 * changes. The value is cast to CanbusState, and its keychains in a known state go to
 * CircularKeychainView. The label's visibility comes from the service-mode flag and App.appHelper.
 */
package app.home.actions

import android.view.View
import android.widget.TextView
import app.canbus.control.CanbusState
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.data.KeychainState
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView
import com.brinovio.canblu.view.pages.home.HomePage
import androidx.lifecycle.Observer

internal class KeychainListObserver<T>(private val page: HomePage) : Observer<T> {

    override fun onChanged(o: T) {
        // The type parameter is not checked, so any value that is not a CanbusState throws
        // ClassCastException here.
        val canbusState = o as CanbusState

        // requireView throws IllegalStateException if the page has no view at the time of the
        // change.
        val circular = page.requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains)

        // Keeps the map's value order and drops keychains whose state is UNKNOWN.
        val keychains = canbusState.keychains.values.filter {
            it.keychainState != KeychainState.UNKNOWN
        }.toList()

        // serviceMode may be null, and the comparison with true turns null into false.
        val serviceMode = canbusState.serviceMode == true

        circular.bindKeychains(
            newKeychains = keychains,
            newMode = serviceMode,
            forceRebind = false
        )

        var serviceModeVisible = canbusState.serviceMode == true

        // When App.appHelper is null, only serviceMode decides. Otherwise the label also shows
        // whenever enableServiceBoot is false.
        App.appHelper?.let {
            serviceModeVisible = serviceModeVisible || !it.enableServiceBoot
        }

        page.requireView().findViewById<TextView>(R.id.pageHomeServiceModeOn).let {
            it.visibility = if (serviceModeVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

}
