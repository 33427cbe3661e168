/*
 * Holds what is known about one keychain device: its id and number, MAC address, program details,
 * power readings, type and state. Two keychains are equal only when their ids match. Parceling
 * writes just a marker int, so KeychainCreator rebuilds a Keychain with default field values.
 */
package com.brinovio.canblu.bluetooth.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
class Keychain : Parcelable {
    var id: Int = 0
    var deviceNumber = -1
    var macAddress: String? = null
    var programDate: String? = null
    var programVersion: String? = null
    var pwr: Int? = null
    var vbat: Float? = null
    var keychainType = KeychainType.UNKNOWN
    var keychainState = KeychainState.UNKNOWN

    override fun equals(o: Any?): Boolean {
        return o != null && o is Keychain && id == o.id
    }

    /**
     * True only for CONNECTED or DISCONNECTED; any other state, including the default UNKNOWN,
     * counts as unavailable.
     */
    fun isKeychainAvailable(): Boolean {
        return keychainState === KeychainState.CONNECTED || keychainState === KeychainState.DISCONNECTED
    }

    override fun toString(): String {
        return "Keychain ID: $id number: $deviceNumber macAddress: $macAddress program date: $programDate program version: $programVersion keychain type:$keychainType pwr: $pwr vbat: $vbat"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Keychain> = KeychainCreator()
    }
}
