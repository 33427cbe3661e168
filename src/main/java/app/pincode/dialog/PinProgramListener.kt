package app.pincode.dialog

import app.pincode.dialog.PinDialog.ProgramListener
import com.brinovio.canblu.view.pages.main_control.MainControlInfoPage

class PinProgramListener(private val page: MainControlInfoPage) : ProgramListener {

    /**
     * No program change is made when the page has no controller.
     */
    override fun onProgramSelected(program: Int, state: Int) {
        page.controller?.changeProgram(program)
    }
}
