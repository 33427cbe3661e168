/*
 * Reusable reference to SharedPreferences.getBoolean, shaped for PreferenceProperty's getter
 * parameter.
 */
package app.preference

import android.content.SharedPreferences

object GetBooleanRef {
    val instance: SharedPreferences.(key: String, default: Boolean) -> Boolean = SharedPreferences::getBoolean
}
