/*
 * Decides, when the tap window closes, whether to open the program change dialog, then builds it
 * and wires it up. On finish it compares the shared tap counter with requiredTaps and resets the
 * counter to zero either way. In the dialog, PinTextWatcher reveals OK, PinHoldListener with a
 * 5000 ms PinConfirmTimer confirms when OK is held, and PinCancelListener handles cancel. A
 * confirmed number goes to PinProgramListener.
 */
package app.pincode.dialog

import android.content.Context
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.os.CountDownTimer
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.Button
import android.widget.EditText
import app.pincode.dialog.PinDialog.Builder
import app.pincode.dialog.PinDialog.ProgramListener
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.main_control.MainControlInfoPage
import kotlin.jvm.internal.Ref

class PinUnlockTimer(

    private val page: MainControlInfoPage,
    private val counter: Ref.IntRef,

    private val requiredTaps: Int,
    futureDelay: Long,
    futureTicks: Long,
    interval: Long

) : CountDownTimer(futureTicks, interval) {

    override fun onFinish() {

        // It must be an exact match: with requiredTaps 10, nine or eleven presses before the pause
        // open nothing.
        if (counter.element == requiredTaps) {

            val context: Context = page.activity!!
            val listener: ProgramListener? = PinProgramListener(page)
            val cancelable: Boolean = true
            val positive: CharSequence? = null
            val negative: CharSequence? = null

            val builder: Builder = Builder(context)

            builder.listener = listener
            builder.cancelable = cancelable

            builder.negativeListener = NoOpClickListener

            // Shared by the hold listener and the confirm timer; false means a hold may still
            // complete.
            val state: Ref.BooleanRef = Ref.BooleanRef()
            state.element = false

            val time: Long = 5000L

            val dialog: PinDialog? = PinDialog(builder.context)

            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back presses and outside touches do not close it; only the cancel() calls from the
            // buttons do.
            dialog?.setCancelable(false)

            val inflater: LayoutInflater = builder.context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View? = inflater.inflate(R.layout.dialog_change_program, null)

            val params: LayoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)

            dialog?.addContentView(view!!, params)

            /* View setup */

            val pinText: EditText? = view?.findViewById(R.id.changeProgramText)

            val pinOK: Button? = view?.findViewById(R.id.changeProgramOKButton)
            // OK starts hidden until the text watcher sees a valid value.
            pinOK!!.visibility = View.GONE
            val pinCancel: Button? = view?.findViewById(R.id.changeProgramCancelButton)

            // positive and negative are null here, so the layout's own button labels stay.
            if (!TextUtils.isEmpty(positive)) {
                pinOK.text = positive
            }

            if (!TextUtils.isEmpty(negative)) {
                pinCancel?.text = negative
            }

            val confirmTimer: CountDownTimer = PinConfirmTimer(builder, state, dialog!!, pinText!!, time, time, time)
            pinOK.setOnTouchListener(PinHoldListener(state, confirmTimer))

            /* Cancel button listener */

            pinCancel!!.setOnClickListener(PinCancelListener(builder, dialog))

            /* Specify text behavior */

            val pinWatcher: TextWatcher? = PinTextWatcher(pinOK)
            pinText.addTextChangedListener(pinWatcher)

            /* Render dialog */

            dialog.show()
        }

        // Reset after every pause, so the next tap sequence counts from zero.
        counter.element = 0
    }

    override fun onTick(millisUntilFinished: Long) {}
}
