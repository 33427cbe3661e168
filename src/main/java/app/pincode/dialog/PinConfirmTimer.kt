/*
 * Runs when OK has been held for the whole countdown, and passes the typed number to the builder's
 * listener.
 */
package app.pincode.dialog

import android.os.CountDownTimer
import android.widget.EditText
import app.pincode.dialog.PinDialog.Builder
import kotlin.jvm.internal.Ref

class PinConfirmTimer(

    private val builder: Builder,
    private val state: Ref.BooleanRef,
    private val dialog: PinDialog,
    private val pinText: EditText,

    futureDelay: Long,
    futureTicks: Long,
    interval: Long

) : CountDownTimer(futureTicks, interval) {

    override fun onFinish() {

        // The flag is false only during a hold, and setting it true keeps the later release from
        // cancelling.
        if (!state.element) {

            state.element = true

            if (builder.cancelable) {
                dialog.cancel()
            }

            // Parses the field as a decimal Int.
            val program = pinText.text.toString().toInt()
            builder.listener?.onProgramSelected(program, android.R.attr.digits)
        }
    }

    override fun onTick(millisUntilFinished: Long) {}
}
