/*
 * Drives the hold-to-confirm OK button through a flag it shares with PinConfirmTimer.
 */
package app.pincode.dialog

import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.View.OnTouchListener
import kotlin.jvm.internal.Ref

/**
 * Starts the confirm timer while the button is held and stops it on release.
 */

class PinHoldListener(

    private val state: Ref.BooleanRef,
    private val timer: CountDownTimer

) : OnTouchListener {

    override fun onTouch(v: View, e: MotionEvent): Boolean {

        // A press clears the flag and restarts the countdown. A release before the timer fires
        // sets the flag and cancels it. After firing, the flag is already true, so the release
        // does nothing.
        when (e.action) {

            ACTION_DOWN -> {
                state.element = false
                timer.start()
            }

            ACTION_UP, ACTION_CANCEL -> {

                if (!state.element) {
                    state.element = true
                    timer.cancel()
                }
            }
        }

        // Consumes every event, so the button gets no ordinary click handling.
        return true
    }
}
