/*
 * Arranges up to eight keychain or phone markers in a circle around a central car image, and shows
 * the service state through the colour and animation of a central wave. Callers push the list
 * through bindKeychains. While paused, the list is only stored and pendingRebind is set, and
 * onResume replays the bind. Marker views are created only when the count changes or a rebind is
 * forced; they are held through weak references and refreshed in place on every bind. Selecting an
 * available keychain navigates from the home page to its detail page.
 */
package com.brinovio.canblu.view.components.circular_view

import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.navigation.Navigation
import com.brinovio.canblu.R
import com.brinovio.canblu.bluetooth.data.Keychain
import com.brinovio.canblu.bluetooth.data.KeychainState
import com.brinovio.canblu.bluetooth.data.KeychainType
import com.brinovio.canblu.bluetooth.delegates.ServiceState
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.components.wave.WaveView
import app.home.actions.ActionHomePageToKeychainPage
import app.ui.keychain.KeychainClickListener
import app.ui.keychain.KeychainSelectListener
import app.ui.keychain.KeychainView
import app.ui.keychain.MenuClickListener
import java.lang.ref.WeakReference

class CircularKeychainView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs, 0), LifecycleObserver, KeychainSelectListener {
    /**
     * The wave colour is chosen from this state in updateWaveColor.
     */
    var serviceState = ServiceState.SEARCHING
    /**
     * Set from newMode on each bind; it decides between the service-mode and the connected wave
     * colour.
     */
    private var serviceMode = false
    /**
     * The last list accepted by bindKeychains; entry i is drawn by keychainViews[i].
     */
    private var keychains: List<Keychain> = mutableListOf()
    /**
     * Kept in the order the markers were added after the layout's first two children;
     * removeKeychainViews depends on that order.
     */
    private var keychainViews = mutableListOf<WeakReference<KeychainView>>()

    var pendingRebind = false
    /**
     * Starts true, so binds that arrive before the first ON_RESUME are only stored.
     */
    var isPaused = true

    init {
        inflate(context, R.layout.view_circular_keychain, this)

        findViewById<ImageView>(R.id.viewCircularKeychainCar).setOnClickListener(MenuClickListener(this))
    }

    override fun onKeychainSelected(keychain: Keychain) {
        if (keychain.isKeychainAvailable()) {
            val action = ActionHomePageToKeychainPage(keychain)
            val navController = Navigation.findNavController(this)
            // Navigates only while the home page is still the current destination, so a selection
            // arriving after it has been left does not navigate again.
            if (navController.currentDestination?.id == R.id.homePage) {
                Navigation.findNavController(this).navigate(action)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        keychainViews.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        isPaused = true
        // Stopping the waves also clears each marker's listener, so paused markers do not report
        // selections.
        stopKeychainWaves()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        isPaused = false
        // pendingRebind is passed as forceRebind because the stored list already has the same
        // size, so the count check alone would not rebuild a bind that was deferred while paused.
        bindKeychains(keychains, serviceMode, pendingRebind)
        pendingRebind = false
    }

    fun setLifecycle(lifecycle: Lifecycle) {}

    fun bindKeychains(
        newKeychains: List<Keychain>,
        newMode: Boolean,
        forceRebind: Boolean
    ) {
        // More than eight entries clears every marker and empties the stored list. The next bind
        // with one to eight entries then differs in size and rebuilds, for example 9 then 3
        // compares 0 with 3.
        if (newKeychains.size > 8) {
            stopKeychainWaves()
            removeKeychainViews()
            this.keychains = mutableListOf()
            updateWaveColor()
            return
        }

        // Only the count decides whether to rebuild; a same-size list with different devices
        // reuses the existing markers and rebinds them by index.
        val new = keychains.size != newKeychains.size
        keychains = newKeychains
        serviceMode = newMode

        if (isPaused) {
            // Rebind on next resume
            pendingRebind = true
            return
        }

        if (new || forceRebind) {
            stopKeychainWaves()
            removeKeychainViews()

            if (keychains.isNotEmpty()) {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)
                // For example, a display 1080 px wide gives 385.71, which toInt truncates to 385.
                val radius = size.x / 2.8f
                // Integer division: 3 markers give 120°, while 7 give 51°, placing markers from 0°
                // to 306° and leaving a wider 54° gap before 0°.
                val delta = 360 / keychains.size

                var rotation = 0f
                repeat(keychains.size) {
                    val keychainView = KeychainView(context)
                    val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    lp.circleRadius = radius.toInt()
                    lp.circleAngle = rotation
                    // ConstraintLayout circular positioning places each marker at circleRadius
                    // from the car's centre, with the angle measured in degrees clockwise from the
                    // top.
                    lp.circleConstraint = R.id.viewCircularKeychainCar
                    keychainView.layoutParams = lp
                    keychainViews.add(WeakReference(keychainView))
                    rotation += delta
                    // addView appends after the existing children, which is what lets
                    // removeKeychainViews start removing at index 2.
                    addView(keychainView)
                }
            }
        }

        updateWaveColor()

        for (i in keychainViews.indices) {
            // This uses the same integer step as the layout, so the stored angle matches the
            // marker's position; 5 markers give 0, 72, 144, 216 and 288.
            val angle = 360 / keychainViews.size * i
            val signalView = keychainViews[i].get() ?: continue
            val keychain = keychains[i]
            val deviceType: String
            // A name saved for the MAC address wins when it is not blank; otherwise the label is
            // deviceNumber followed by the platform suffix, for example "(Android)" for
            // SMARTPHONE.
            val keychainName = App.appHelper?.getKeychainValue(keychain.macAddress)
            deviceType = if (keychain?.keychainType == KeychainType.SMARTPHONE_IOS) {
                "(iOS)"
            }else if (keychain?.keychainType == KeychainType.SMARTPHONE) {
                "(Android)"
            }else{
                ""
            }

            keychain?.let {
                with(signalView) {
                    this.keychain = it
                    this.angle = angle
                    this.listener = this@CircularKeychainView
                }
                val viewGlowPoint =  signalView.findViewById<ImageView>(R.id.viewKeychainGlowPoint)
                var glowPointParams = viewGlowPoint.layoutParams as LayoutParams
                // Puts the glow point on the side that faces the car, which is opposite the
                // marker: a marker at 72° gets its glow at 252°.
                glowPointParams.circleAngle = (180f + signalView.angle)
                signalView.findViewById<ImageView>(R.id.viewKeychainGlowPoint)
                    .layoutParams = glowPointParams
                val keyName = if (keychainName != null && keychainName.isNotBlank()) {
                    keychainName
                } else {
                    "${keychain?.deviceNumber}$deviceType"
                }
                signalView.findViewById<TextView>(R.id.viewKeychainName)
                    .text = keyName
                val txtName = signalView.findViewById<TextView>(R.id.viewKeychainName)
                val textParam = txtName.layoutParams as LayoutParams

                // Markers from 90° through 270° inclusive (right, bottom and left) get their label
                // at 180°, below the marker. All others get it at 0°, above.
                when (signalView.angle) {
                    in 90..270 -> {
                        textParam.circleAngle = (180f)
                    }
                    else -> {
                        textParam.circleAngle = (0f)
                    }
                }

                signalView.findViewById<TextView>(R.id.viewKeychainName)
                    .layoutParams = textParam

                // States not listed here leave whatever visuals the reused marker already had.
                when(keychain?.keychainState){
                    KeychainState.SIGNAL_STRONG -> {
                        signalView.findViewById<WaveView>(R.id.viewKeychainImageWaves).start()
                        signalView.findViewById<ImageView>(R.id.viewKeychainGlowPoint).visibility = View.VISIBLE
                        signalView.findViewById<ImageView>(R.id.viewKeychainImage).visibility = View.VISIBLE
                    }
                    KeychainState.NOT_CONNECTED -> {
                        signalView.findViewById<WaveView>(R.id.viewKeychainImageWaves).stop()
                        signalView.findViewById<ImageView>(R.id.viewKeychainGlowPoint).visibility = View.GONE
                        signalView.findViewById<ImageView>(R.id.viewKeychainImage).visibility = View.VISIBLE
                    }
                    KeychainState.CONNECTED -> {
                        signalView.findViewById<WaveView>(R.id.viewKeychainImageWaves).stop()
                        signalView.findViewById<ImageView>(R.id.viewKeychainGlowPoint).visibility = View.GONE
                        signalView.findViewById<ImageView>(R.id.viewKeychainImage).visibility = View.VISIBLE
                    }

                    else -> {}
                }

                when(keychain?.keychainType){
                    KeychainType.KEYCHAIN -> {
                        signalView.findViewById<ImageView>(R.id.viewKeychainImage).setImageResource(R.drawable.keychain)
                    }
                    KeychainType.SMARTPHONE_IOS -> {
                        signalView.findViewById<ImageView>(R.id.viewKeychainImage).setImageResource(R.drawable.image_phone)
                    }
                    KeychainType.SMARTPHONE -> {
                        signalView.findViewById<ImageView>(R.id.viewKeychainImage).setImageResource(R.drawable.image_phone)
                    }
                    else -> {}
                }
                // The listener is set again on every bind because stopKeychainWaves clears the
                // marker's listener whenever waves are stopped.
                signalView.findViewById<ImageView>(R.id.viewKeychainImage).setOnClickListener(
                    KeychainClickListener(signalView)
                )
            }
        }
    }

    /**
     * Only RECONNECT, BONDED and DATA_FETCHED use the connected or service-mode colour. The
     * disconnect group stops the wave, and the searching group keeps it running in the
     * not-connected colour. setWaveColor receives the resource id, while the car tint receives the
     * resolved colour.
     */
    fun updateWaveColor() {
        // Wave color and animation grouped by service state
        when (serviceState) {
            ServiceState.RECONNECT, ServiceState.BONDED, ServiceState.DATA_FETCHED -> {
                val color = if (serviceMode) R.color.wave_service_mode else R.color.wave_connected
                findViewById<WaveView>(R.id.viewCircularKeychainWaves).setWaveColor(color)
                findViewById<ImageView>(R.id.viewCircularKeychainCar).setColorFilter(
                    ContextCompat.getColor(context, color),
                    PorterDuff.Mode.MULTIPLY
                )

                findViewById<WaveView>(R.id.viewCircularKeychainWaves).start()
            }
            ServiceState.RECONNECT_TIMEOUT, ServiceState.DISCONNECT, ServiceState.DISCONNECT_AND_SEARCH,
            ServiceState.DISBAND, ServiceState.UNPAIR -> {
                findViewById<WaveView>(R.id.viewCircularKeychainWaves).setWaveColor(R.color.wave_not_connected)
                findViewById<ImageView>(R.id.viewCircularKeychainCar).setColorFilter(
                    ContextCompat.getColor(context, R.color.wave_not_connected),
                    PorterDuff.Mode.MULTIPLY
                )

                findViewById<WaveView>(R.id.viewCircularKeychainWaves).stop()
            }
            ServiceState.SEARCHING, ServiceState.SEARCH_RESET_INTERVAL, ServiceState.CONNECTED, ServiceState.BONDING -> {
                findViewById<WaveView>(R.id.viewCircularKeychainWaves).setWaveColor(R.color.wave_not_connected)
                findViewById<ImageView>(R.id.viewCircularKeychainCar).setColorFilter(
                    ContextCompat.getColor(context, R.color.wave_not_connected),
                    PorterDuff.Mode.MULTIPLY
                )

                findViewById<WaveView>(R.id.viewCircularKeychainWaves).start()
            }
        }
    }

    private fun removeKeychainViews() {
        if (keychainViews.isNotEmpty()) {
            // Removes as many children as the list holds, starting right after the two fixed
            // views. This assumes the markers are the only children that follow them.
            removeViews(
                2,
                keychainViews.size
            ) // Don't remove first two views (wave and car view)
        }
        keychainViews = mutableListOf()
    }

    /**
     * The markers stay attached; only their wave animation and selection listener are switched
     * off.
     */
    private fun stopKeychainWaves() {
        keychainViews.forEach {
            val signalView = it.get() ?: return@forEach
            signalView.findViewById<WaveView>(R.id.viewKeychainImageWaves).stop()
            signalView.listener = null
        }
    }

    companion object {
        const val DEFAULT_STATE_CODE = 0
    }

}
