/*
 * Dialog button handler with an empty body; a press runs no code.
 */
package app.canbus.client.view.activities.main

import android.content.DialogInterface

val IgnoreClickListener = DialogInterface.OnClickListener { dialog, which -> }
