/*
 * After the activity's request timeout, closes the service-mode dialog, clears the pending
 * service-mode request and shows the given message resource, if one is given.
 */
package app.canbus.client.view.activities.main

import app.bluetooth.messages.InfoMessage
import com.brinovio.canblu.view.activities.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.ShowServiceModeProgressDialogTask(
  activity: MainActivity,
  progressValue: Int?
) {
  val requestTimeout = activity.requestTimeoutMillis
  delay(requestTimeout)

  // Dialog and message work is UI work, so it runs on the main dispatcher.
  launch(context = Dispatchers.Main) {
    activity.serviceModeDialog?.dismiss()
    activity.serviceModeDialog = null

    activity.serviceModeRequested = null

    progressValue?.let { progressResId ->
      activity.showInfoMessage(InfoMessage(progressResId))
    }
  }
}
