/*
 * Redraws the plus page's car, phone, button and glow views each time an observed ServiceState
 * arrives. onChanged casts the emitted value to ServiceState, so any other T fails with a
 * ClassCastException. Every view is looked up again through requireView on each call. Colours and
 * night mode come from the PlusPage. The two when blocks decide the car and phone visuals
 * separately, while the button and glow depend only on whether the state is DATA_FETCHED. Scanning
 * on the page's activity is requested last.
 */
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

class PlusStateObserver<T>(val page: PlusPage) : Observer<T> {
    override fun onChanged(state: T) {
        val deviceState = state as ServiceState
        with(page) {
            // Car image and waves, chosen by the ServiceState
            when (deviceState) {
                // States not listed fall to the empty else and leave the views as the previous
                // state set them.
                ServiceState.RECONNECT, ServiceState.SEARCHING, ServiceState.DISBAND, ServiceState.UNPAIR -> {
                    // SRC_IN replaces the image's colours with the tint and keeps only its shape,
                    // so the car appears as a flat silhouette in notConnectedColor.
                    requireView().findViewById<ImageView>(R.id.pagePlusCar).setColorFilter(PorterDuffColorFilter(notConnectedColor, PorterDuff.Mode.SRC_IN))
                    requireView().findViewById<WaveView>(R.id.pagePlusCarWaves).stop()
                }
                ServiceState.CONNECTED, ServiceState.BONDING, ServiceState.BONDED -> {
                    requireView().findViewById<ImageView>(R.id.pagePlusCar).setColorFilter(PorterDuffColorFilter(connectedColor, PorterDuff.Mode.SRC_IN))
                    // The connected wave colour resource depends on the page's night mode flag,
                    // which is read fresh on every emission.
                    if (isNightMode) {
                        requireView().findViewById<WaveView>(R.id.pagePlusCarWaves).setWaveColor(R.color.wave_connected_dark_mode)
                    } else {
                        requireView().findViewById<WaveView>(R.id.pagePlusCarWaves).setWaveColor(R.color.wave_connected)
                    }
                    requireView().findViewById<WaveView>(R.id.pagePlusCarWaves).start()
                }
                // Once data is fetched the car keeps the connected tint, but its waves stop and
                // their colour goes back to the not-connected resource.
                ServiceState.DATA_FETCHED -> {
                    requireView().findViewById<ImageView>(R.id.pagePlusCar).setColorFilter(PorterDuffColorFilter(connectedColor, PorterDuff.Mode.SRC_IN))
                    requireView().findViewById<WaveView>(R.id.pagePlusCarWaves).setWaveColor(R.color.wave_not_connected)
                    requireView().findViewById<WaveView>(R.id.pagePlusCarWaves).stop()
                }
                else -> {
                }
            }

            // Phone image and waves, chosen by the ServiceState
            when (deviceState) {
                // SEARCHING is missing here, unlike in the car block, so while searching the car
                // waves stop but the phone waves run.
                ServiceState.RECONNECT, ServiceState.DISBAND, ServiceState.UNPAIR -> {
                    requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).setImageResource(R.drawable.image_phone_plus)
                    requireView().findViewById<WaveView>(R.id.pagePlusPhoneWaves).stop()
                    // The flag is written only when it is explicitly false; a null appHelper or a
                    // flag already true leaves it untouched.
                    if (App.appHelper?.enableServiceBoot == false) {
                        App.appHelper?.enableServiceBoot = true
                    }
                }
                // In these states the phone shows the plain image and is disabled, so it cannot be
                // tapped while a link is in progress.
                ServiceState.SEARCHING, ServiceState.CONNECTED, ServiceState.BONDING, ServiceState.BONDED -> {
                    requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).setImageResource(R.drawable.image_phone)
                    requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).isEnabled = false
                    requireView().findViewById<WaveView>(R.id.pagePlusPhoneWaves).setWaveColor(R.color.wave_not_connected)
                    requireView().findViewById<WaveView>(R.id.pagePlusPhoneWaves).start()
                }
                // This matches the connecting branch except that the phone waves stop instead of
                // starting.
                ServiceState.DATA_FETCHED -> {
                    requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).setImageResource(R.drawable.image_phone)
                    requireView().findViewById<ImageView>(R.id.pagePlusPhonePlus).isEnabled = false
                    requireView().findViewById<WaveView>(R.id.pagePlusPhoneWaves).setWaveColor(R.color.wave_not_connected)
                    requireView().findViewById<WaveView>(R.id.pagePlusPhoneWaves).stop()
                }
                else -> {

                }
            }
            // Only DATA_FETCHED enables the button; every other state, including states neither
            // when block handles, disables it and applies buttonDisabledColor.
            val isEnabled = deviceState == ServiceState.DATA_FETCHED

            requireView().findViewById<Button>(R.id.pagePlusButton).isEnabled = isEnabled
            requireView().findViewById<Button>(R.id.pagePlusButton).background.setColorFilter(
                    PorterDuffColorFilter(
                            if (isEnabled) buttonColor else buttonDisabledColor,
                            PorterDuff.Mode.SRC_IN
                    )
            )

            val shouldShowPlusIndicator = (deviceState == ServiceState.DATA_FETCHED)
            requireView().findViewById<ImageView>(R.id.pagePlusPointGlow).apply {
                // GONE, unlike INVISIBLE, also frees the glow's layout space while it is hidden.
                visibility = if (shouldShowPlusIndicator) View.VISIBLE else View.GONE
            }

            // This runs on every emitted state, not only on changes, so startScanning can be
            // called repeatedly while bondedDevice is set.
            if (App.appHelper?.bondedDevice != null) {
                // The safe call skips scanning when mainActivity is null.
                mainActivity?.startScanning()
            }
        }
    }
}
