/*
 * Callback that SwipeGestureListener invokes when it detects a qualifying edge swipe.
 */
package app.gesture

interface SwipeListener {
    fun onSwipe()
}
