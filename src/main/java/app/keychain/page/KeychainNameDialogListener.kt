/*
 * Stores the text typed into the dialog's name field as the keychain's name, keyed by its MAC
 * address in the helper's keychain preferences, then redraws the page details.
 */
package app.keychain.page

import android.content.DialogInterface
import android.widget.EditText
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.pages.fobs.KeychainPage

class KeychainNameDialogListener(
    val page: KeychainPage,
    val nameInput: EditText,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // When appHelper is null nothing is saved, but the details are still shown.
        App.appHelper?.let { helper ->
            val address = page.keychain.macAddress
            val name = nameInput.text.toString()
            // commit writes synchronously, so the write finishes before showKeychainDetails is
            // called.
            helper.keychainPreferences.edit().putString(address, name).commit()
        }
        page.showKeychainDetails()
    }
}
