/*
 * Names the states the Bluetooth service moves through, each with a priority running from 1 to 12
 * in declaration order. Each state is parceled by its enum name, which ServiceStateCreator reads
 * back with valueOf.
 */
package com.brinovio.canblu.bluetooth.delegates

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
enum class ServiceState(val priority: Int) : Parcelable {
    RECONNECT(1),
    RECONNECT_TIMEOUT(priority = 2),

    SEARCHING(priority = 3),
    SEARCH_RESET_INTERVAL(priority = 4),

    CONNECTED(priority = 5),
    BONDING(priority = 6),
    BONDED(priority = 7),
    DATA_FETCHED(priority = 8),
    DISCONNECT(priority = 9),
    DISCONNECT_AND_SEARCH(priority = 10),
    DISBAND(priority = 11),
    UNPAIR(priority = 12);

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int): Unit =
        dest.writeString(name)

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<ServiceState> = ServiceStateCreator()
    }
}
