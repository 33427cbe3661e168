/*
 * Shows the dialog's OK button only while the typed text is a number from 11111 to 65535.
 */
package app.pincode.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

class PinTextWatcher(private val button: Button) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

        // Blank text hides the button; for example, 9999 and 70000 hide it and 12345 shows it.
        if (s.isNullOrBlank()) {
            button.visibility = View.GONE

        } else {
            val i: Int = s.toString().toInt()
            if (i in 11111..65535) {
                button.visibility = View.VISIBLE

            } else {
                button.visibility = View.GONE
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
