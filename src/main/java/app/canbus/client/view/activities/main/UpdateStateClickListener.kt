/*
 * Dialog button handler that turns service mode off on the main activity, whichever button was
 * pressed.
 */
package app.canbus.client.view.activities.main

import android.content.DialogInterface
import com.brinovio.canblu.view.activities.main.MainActivity

class UpdateStateClickListener(
  private val activity: MainActivity
) : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface?, which: Int) {
    activity.setServiceMode(false)
  }
}
