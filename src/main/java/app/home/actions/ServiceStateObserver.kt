package app.home.actions

import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView
import com.brinovio.canblu.view.pages.home.HomePage
import n.n.t

internal class ServiceStateObserver<T>(private val page: HomePage) : t<Any> {
    override fun a(o: Any) {
        val state = o as ServiceState

        page.requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains)
            .apply {
                serviceState = state
                // While the view is paused, the colour update is put off by setting pendingRebind
                // instead of redrawing now.
                if (isPaused) pendingRebind = true else updateWaveColor()
            }
    }
}
