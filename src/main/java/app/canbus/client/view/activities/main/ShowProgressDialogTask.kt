package app.canbus.client.view.activities.main

import app.bluetooth.messages.InfoMessage
import com.brinovio.canblu.view.activities.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dismisses the progress dialog once the request timeout has passed
 * and then shows the given message, if any.
 */
suspend fun CoroutineScope.ShowProgressDialogTask(
  activity: MainActivity,
  progressValue: Int?
) {
  val requestTimeout = activity.requestTimeoutMillis
  // Suspends for the full request timeout; cancelling the scope first skips the dismissal.
  delay(requestTimeout)

  // The dialog and message are touched only on the main thread.
  launch(context = Dispatchers.Main) {
    activity.progressDialog?.dismiss()
    activity.progressDialog = null

    progressValue?.let { progressResId ->
      activity.showInfoMessage(InfoMessage(progressResId))
    }
  }
}
