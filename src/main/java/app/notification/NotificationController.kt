/*
 * Builds one notification and, through ScreenController, shows a fresh copy whenever the
 * connection state changes. The builder is created once in the constructor, which also makes sure
 * the notification channel exists on API 26 and later. Later updates only rewrite the title from
 * the new state's string resource, localized through LocaleHelper, so the intent, icon and body
 * text stay as first built.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.bluetooth.gatt.ScreenController
import app.language.LocaleHelper
import com.brinovio.canblu.R
import com.brinovio.canblu.view.activities.main.MainActivity
import androidx.core.app.NotificationCompat

class NotificationController(context: Context, private val delegate: ScreenController) {

    /**
     * Starts as INIT, so the first title is the init message, and an update to INIT is ignored
     * until some other state has been set.
     */
    private var state: NotificationState = NotificationState.INIT

    /**
     * Must stay declared after state, because createNotification reads state while this
     * initializer runs.
     */
    private var notificationBuilder: NotificationCompat.Builder = createNotification(context)

    fun updateNotification(context: Context, state: NotificationState) {
        // A repeated state is dropped, so showNotification runs only on a real change.
        if (this.state != state) {
            this.state = state
            // Uses an empty title if LocaleHelper returns no context.
            notificationBuilder.setContentTitle(LocaleHelper.createLocalizedContext(context)?.getString(this.state.messageRes) ?: "")
            delegate.showNotification(notificationBuilder.build())
        }
    }

    fun createNotification(context: Context): NotificationCompat.Builder {
        val notificationIntent = Intent(context, MainActivity::class.java).apply {
            action = "action"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // On API 31 and later a PendingIntent needs an explicit mutability flag; older versions
        // pass no flags.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(context, 0, notificationIntent, 0)
        }

        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).apply {
            setContentTitle(LocaleHelper.createLocalizedContext(context)?.getString(state.messageRes) ?: "")
            setSmallIcon(R.drawable.icon_seo_logo)
            setContentText(LocaleHelper.createLocalizedContext(context)
                ?.getString(R.string.notification_message)
                ?.let {
                    // Caps the body text at 5120 characters.
                    if (it.length > 5120) it.subSequence(0, 5120) else it
                } ?: "")
            // DEFAULT_ALL includes the lights, so FLAG_SHOW_LIGHTS is set too.
            setDefaults(Notification.DEFAULT_ALL)
            setContentIntent(pendingIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creates the channel only once; an existing channel keeps its settings.
                if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    val channel = NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "Default Channel",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    // On API 26 and later the channel's null sound governs over the sound in the
                    // builder's DEFAULT_ALL.
                    channel.setSound(null, null)
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "Seo-canblu Android"
    }
}
