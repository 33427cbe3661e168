/*
 * Holds the main screen's observable state: the device list, starting from a default CanbusState,
 * and the service state, starting at DISBAND.
 */
package app.canbus.client.view.activities.main

import androidx.lifecycle.MutableLiveData
import app.canbus.control.CanbusState
import app.fragment.AppViewModel
import com.brinovio.canblu.bluetooth.delegates.ServiceState

class MainViewModel : AppViewModel() {
  val deviceListState = MutableLiveData<CanbusState>(CanbusState())
  val serviceState = MutableLiveData<ServiceState>(ServiceState.DISBAND)
}
