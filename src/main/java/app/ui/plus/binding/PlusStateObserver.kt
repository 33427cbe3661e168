package app.ui.plus.binding

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.wave.WaveView
import com.brinovio.canblu.view.pages.plus.PlusPage

/**
 * The Observer is generic, but onChanged casts every value to ServiceState. Attach it only to a
 * source that emits ServiceState, or the cast throws ClassCastException.
 */
class PlusStateObserver<T>(val page: PlusPage) : Observer<T> {
    override fun onChanged(state: T) {
        val deviceState = state as ServiceState
        with(page) {
            // Car image and waves, chosen by the ServiceState
            when (deviceState) {
                // States not listed fall to the empty else and leave the views as the previous
                // state set them.
                ServiceState.RECONNECT, ServiceState.SEARCHING, ServiceState.DISBAND, ServiceState.UNPAIR -> {
                    (requireView().findViewById<View>(R.id.pagePlusCar) as ImageView).setColorFilter(PorterDuffColorFilter(notConnectedColor, PorterDuff.Mode.SRC_IN))
                    (requireView().findViewById<View>(R.id.pagePlusCarWaves) as WaveView).stop()
                }
                ServiceState.CONNECTED, ServiceState.BONDING, ServiceState.BONDED -> {
                    (requireView().findViewById<View>(R.id.pagePlusCar) as ImageView).setColorFilter(PorterDuffColorFilter(connectedColor, PorterDuff.Mode.SRC_IN))
                    // Wave colour follows night mode only in this branch. The other branches use
                    // fixed colours.
                    if (isNightMode) {
                        (requireView().findViewById<View>(R.id.pagePlusCarWaves) as WaveView).setWaveColor(R.color.wave_connected_dark_mode)
                    } else {
                        (requireView().findViewById<View>(R.id.pagePlusCarWaves) as WaveView).setWaveColor(R.color.wave_connected)
                    }
                    (requireView().findViewById<View>(R.id.pagePlusCarWaves) as WaveView).start()
                }
                ServiceState.DATA_FETCHED -> {
                    (requireView().findViewById<View>(R.id.pagePlusCar) as ImageView).setColorFilter(PorterDuffColorFilter(connectedColor, PorterDuff.Mode.SRC_IN))
                    (requireView().findViewById<View>(R.id.pagePlusCarWaves) as WaveView).setWaveColor(R.color.wave_not_connected)
                    (requireView().findViewById<View>(R.id.pagePlusCarWaves) as WaveView).stop()
                }
                else -> {
                }
            }

            // Phone image and waves, chosen by the ServiceState
            when (deviceState) {
                ServiceState.RECONNECT, ServiceState.DISBAND, ServiceState.UNPAIR -> {
                    (requireView().findViewById<View>(R.id.pagePlusPhonePlus) as ImageView).isEnabled = true
                    (requireView().findViewById<View>(R.id.pagePlusPhonePlus) as ImageView).setImageResource(R.drawable.image_phone_plus)
                    (requireView().findViewById<View>(R.id.pagePlusPhoneWaves) as WaveView).stop()
                    // Comparing with false skips both a null appHelper and a service already
                    // enabled. The flag is written only when it is explicitly off.
                    if (App.appHelper?.enableServiceBoot == false) {
                        App.appHelper?.enableServiceBoot = true
                    }
                }
                ServiceState.SEARCHING, ServiceState.CONNECTED, ServiceState.BONDING, ServiceState.BONDED -> {
                    (requireView().findViewById<View>(R.id.pagePlusPhonePlus) as ImageView).setImageResource(R.drawable.image_phone)
                    (requireView().findViewById<View>(R.id.pagePlusPhonePlus) as ImageView).isEnabled = false
                    (requireView().findViewById<View>(R.id.pagePlusPhoneWaves) as WaveView).setWaveColor(R.color.wave_not_connected)
                    (requireView().findViewById<View>(R.id.pagePlusPhoneWaves) as WaveView).start()
                }
                ServiceState.DATA_FETCHED -> {
                    (requireView().findViewById<View>(R.id.pagePlusPhonePlus) as ImageView).setImageResource(R.drawable.image_phone)
                    (requireView().findViewById<View>(R.id.pagePlusPhonePlus) as ImageView).isEnabled = false
                    (requireView().findViewById<View>(R.id.pagePlusPhoneWaves) as WaveView).setWaveColor(R.color.wave_not_connected)
                    (requireView().findViewById<View>(R.id.pagePlusPhoneWaves) as WaveView).stop()
                }
                else -> {

                }
            }
            // Only DATA_FETCHED enables the button. Every other state gets the disabled tint.
            val isEnabled = deviceState == ServiceState.DATA_FETCHED

            (requireView().findViewById<View>(R.id.pagePlusButton) as Button).isEnabled = isEnabled
            (requireView().findViewById<View>(R.id.pagePlusButton) as Button).background.setColorFilter(
                    PorterDuffColorFilter(
                            if (isEnabled) buttonColor else buttonDisabledColor,
                            PorterDuff.Mode.SRC_IN
                    )
            )

            val shouldShowPlusIndicator = (deviceState == ServiceState.DATA_FETCHED)
            (requireView().findViewById<View>(R.id.pagePlusPointGlow) as ImageView).apply {
                // GONE rather than INVISIBLE, so the hidden glow takes no layout space.
                visibility = if (shouldShowPlusIndicator) View.VISIBLE else View.GONE
            }

            // This runs on every emitted state, not only on changes, so startScanning can be
            // called repeatedly while bondedDevice is set.
            if (App.appHelper?.bondedDevice != null) {
                mainActivity?.startScanning()
            }
        }
    }
}
