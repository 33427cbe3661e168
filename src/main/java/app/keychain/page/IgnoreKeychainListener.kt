/*
 * Dialog click listener whose onClick does nothing for any button.
 */
package app.keychain.page

import android.content.DialogInterface

object IgnoreKeychainListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
