/*
 * Click handler for the clear-PIN dialog that ignores which button was pressed. If the CAN bus
 * state is ready, it asks the page's main activity to program the remote. Otherwise it posts a
 * not-in-range ErrorMessage on the default EventBus.
 */
package app.ui.settings.binding

import android.content.DialogInterface
import app.bluetooth.messages.ErrorMessage
import app.canbus.control.CanbusState
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.settings.SettingsPage
import org.greenrobot.eventbus.EventBus

class ClearPinDialogListener(
        val page: SettingsPage,
        val canBusState: CanbusState
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if(canBusState.isReady()) {
            with(page) {
                mainActivity?.programRemote()
            }
        } else {
            EventBus.getDefault().post(ErrorMessage(R.string.error_device_not_in_range))
        }
    }
}
