package app.pincode.dialog

import app.pincode.dialog.PinDialog.ProgramListener
import com.brinovio.canblu.bluetooth.communication.commands.CommandType
import com.brinovio.canblu.view.activities.main.MainActivity
import com.brinovio.canblu.view.pages.main_control.MainControlInfoPage

class PinProgramListener(private val page: MainControlInfoPage) : ProgramListener {

    /**
     * No program change is sent when the page has no activity or the service is not bound.
     */
    override fun onProgramSelected(program: Int, state: Int) {
        (page.activity as? MainActivity)?.bluetoothService?.sendCommand(CommandType.PROGRAM_REMOTE_DEVICE_NUMBER, program)
    }
}
