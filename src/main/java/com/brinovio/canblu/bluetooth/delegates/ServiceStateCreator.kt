/*
 * Restores a ServiceState from the name that ServiceState.writeToParcel wrote; a null or unknown
 * name throws instead of returning a value.
 */
package com.brinovio.canblu.bluetooth.delegates

import android.os.Parcel
import android.os.Parcelable

class ServiceStateCreator : Parcelable.Creator<ServiceState> {
    override fun createFromParcel(source: Parcel): ServiceState =
        ServiceState.valueOf(source.readString()!!)

    override fun newArray(size: Int): Array<ServiceState?> = arrayOfNulls(size)
}
