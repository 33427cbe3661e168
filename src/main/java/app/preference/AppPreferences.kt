/*
 * Exposes app settings as properties delegated to a private SharedPreferences file, so reading or
 * assigning a property reads or writes its key directly. Keychain values live in a second file and
 * are read by key.
 */
package app.preference

import android.content.Context
import app.bluetooth.manager.BleServiceDelegate.ByteListCodec

class AppPreferences(context: Context) {
    val preferences = context.getSharedPreferences("com.brinovio.canblu", Context.MODE_PRIVATE)
    var appLanguage: String? by ByteListCodec.stringPreference(preferences, "app_language", null)
    /**
     * Reads 3 when the key has never been written.
     */
    var advertisingPower: Int by PreferenceProperty(preferences, "app_advertising_power", 3, GetIntRef.instance, PutIntRef.instance)
    private var notifyAboutBatteryOptimalization: Boolean by ByteListCodec.booleanPreference(preferences, "app_battery_opt", false)
    var bondedDevice: String? by ByteListCodec.stringPreference(preferences, "bluetooth_main_control", null)
    var enableServiceBoot: Boolean by ByteListCodec.booleanPreference(preferences, "enable_boot_service", true)

    val keychainPreferences = context.getSharedPreferences("com.brinovio.canblu.keychains", Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty string rather than null.
     */
    fun getKeychainValue(key: String?): String =
            keychainPreferences.getString(key, "") ?: ""
}
