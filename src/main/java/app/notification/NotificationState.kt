/*
 * Connection states shown in the notification, each mapped to the string resource used as its
 * title.
 */
package app.notification

import com.brinovio.canblu.R

enum class NotificationState(val messageRes: Int) {
    INIT(R.string.notification_init),
    SEARCHING(R.string.notification_searching),
    BONDING(R.string.notification_bonding),
    BONDED(R.string.notification_bonded),
    DISCONNECTED(R.string.notification_disconnected),
    IDLE(R.string.notification_idle_not_paired)
}
