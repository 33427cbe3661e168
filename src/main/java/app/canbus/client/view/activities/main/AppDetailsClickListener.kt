/*
 * Dialog button handler that opens the system app-details settings screen for this app's own
 * package.
 */
package app.canbus.client.view.activities.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.brinovio.canblu.view.activities.main.MainActivity

class AppDetailsClickListener(
  private val activity: MainActivity
) : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface?, which: Int) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      // This action replaces the one given to the constructor, so the app-details screen is what
      // starts.
      action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      data = Uri.fromParts("package",activity.packageName,null)
    }
    activity.startActivity(intent)
  }
}
