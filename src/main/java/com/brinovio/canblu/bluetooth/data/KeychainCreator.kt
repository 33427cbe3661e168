/*
 * Rebuilds a Keychain from a parcel: a nonzero leading int gives a new default Keychain, and zero
 * gives null.
 */
package com.brinovio.canblu.bluetooth.data

import android.os.Parcel
import android.os.Parcelable

class KeychainCreator : Parcelable.Creator<Keychain> {
    override fun createFromParcel(parcel: Parcel): Keychain? {
        return if (parcel.readInt() != 0) Keychain() else null
    }

    override fun newArray(i: Int): Array<Keychain?> {
        return arrayOfNulls(i)
    }
}
