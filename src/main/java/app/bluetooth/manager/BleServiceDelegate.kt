/*
 * Declares the calls the Bluetooth parts use to reach the service: posting messages, checking
 * readiness and bonding, handing in received bytes, asking for a data fetch, and sending state
 * actions with an optional delay. The nested ByteListCodec holds small helpers. One copies a byte
 * array into a list, and two build string and boolean preference properties on given
 * SharedPreferences.
 */
package app.bluetooth.manager

import android.content.SharedPreferences
import app.bluetooth.action.StateAction
import app.bluetooth.messages.Message
import app.preference.GetBooleanRef
import app.preference.GetStringRef
import app.preference.PreferenceProperty
import app.preference.PutBooleanRef
import app.preference.PutStringRef

/**
 * What the GATT, advertising, receive and parsing parts ask of the service; ServiceManager is it.
 */
interface BleServiceDelegate {
    fun postMessage(message: Message)
    fun isReady(): Boolean
    fun hasBondedDevice(): Boolean
    fun onDataReceived(byteArray: ByteArray)
    fun requestDataFetch()
    fun sendAction(action: StateAction, delay: Long? = null)

    object ByteListCodec {
        fun toByteList(bytes: ByteArray): List<Byte> = bytes.toList()

        fun stringPreference(preferences: SharedPreferences, key: String, default: String?) =
            PreferenceProperty(preferences, key, default, GetStringRef.instance, PutStringRef.instance)

        fun booleanPreference(preferences: SharedPreferences, key: String, default: Boolean) =
            PreferenceProperty(preferences, key, default, GetBooleanRef.instance, PutBooleanRef.instance)
    }
}
