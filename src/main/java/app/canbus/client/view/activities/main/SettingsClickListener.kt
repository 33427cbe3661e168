/*
 * Dialog button handler that opens the device's main system Settings screen from the main
 * activity, whatever the dialog or button.
 */
package app.canbus.client.view.activities.main

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.brinovio.canblu.view.activities.main.MainActivity

class SettingsClickListener(
  private val activity: MainActivity
) : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface?, which: Int) {
    val intent = Intent().apply { action = Settings.ACTION_SETTINGS }
    activity.startActivity(intent)
  }
}
