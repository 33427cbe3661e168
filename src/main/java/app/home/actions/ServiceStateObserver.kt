/*
 * Pushes each new ServiceState into the home page keychain view. The wave color is updated at
 * once, or pendingRebind is set while the view is paused.
 */
package app.home.actions

import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView
import com.brinovio.canblu.view.pages.home.HomePage
import androidx.lifecycle.Observer

internal class ServiceStateObserver<T>(private val page: HomePage) : Observer<T> {
    override fun onChanged(o: T) {
        // Any value that is not a ServiceState throws ClassCastException here.
        val state = o as ServiceState

        page.requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains)
            .apply {
                serviceState = state
                if (isPaused) pendingRebind = true else updateWaveColor()
            }
    }
}
