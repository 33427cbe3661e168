/*
 * Counts presses on the program number row and restarts the unlock timer on each one, so the timer
 * only finishes after a pause.
 */
package app.pincode.dialog

import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.View
import android.view.View.OnTouchListener
import app.canbus.control.CanbusState
import kotlin.jvm.internal.Ref

/**
 * Слушатель количества нажатий с таймаутом
 */

class PinTapListener(
    canbus: CanbusState,
    programNumber: String?,
    private val counter: Ref.IntRef,
    private val timer: CountDownTimer
) : OnTouchListener {

    override fun onTouch(v: View, e: MotionEvent): Boolean {

        // Only ACTION_DOWN counts, and cancelling first makes each press start a full new window.
        if (e.action == ACTION_DOWN) {
            counter.element++
            timer.cancel()
            timer.start()
        }

        return true
    }
}
