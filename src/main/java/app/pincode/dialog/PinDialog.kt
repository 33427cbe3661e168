/*
 * A plain Dialog with a Builder that holds its settings: the program listener, the cancelable flag
 * read on confirm and cancel, and the negative-button callback.
 */
package app.pincode.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

class PinDialog(context: Context) : Dialog(context) {

    interface ProgramListener {

        fun onProgramSelected(program: Int, state: Int)
    }

    class Builder(val context: Context) {

        public var listener: ProgramListener? = null
        public var cancelable: Boolean = true

        public var negativeListener: DialogInterface.OnClickListener? = null
    }
}
