/*
 * Reports a left-to-right fling that starts at the left edge to the listener; any other fling gets
 * the default handling.
 */
package app.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

class SwipeGestureListener(private val listener: SwipeListener?) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return if (e1 != null && e2 != null) {
            // Only flings starting at x up to 50 px count; for example, from x=30 to x=450 with
            // 100 px vertical drift passes, since 420 > 400 and 100 < 200.
            if (e1.x > 50) {
                super.onFling(e1, e2, velocityX, velocityY)
            } else {
                if (e2.x - e1.x > 400) {
                    if (abs(e1.y - e2.y) < 200) {
                        listener?.onSwipe()
                        // Consumes the fling even when the listener is null.
                        true
                    } else {
                        super.onFling(e1, e2, velocityX, velocityY)
                    }
                } else {
                    super.onFling(e1, e2, velocityX, velocityY)
                }
            }
        } else {
            super.onFling(e1, e2, velocityX, velocityY)
        }
    }
}
