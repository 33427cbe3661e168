/*
 * Reusable reference to SharedPreferences.getInt, shaped for PreferenceProperty's getter
 * parameter.
 */
package app.preference

import android.content.SharedPreferences

object GetIntRef {
    val instance: SharedPreferences.(key: String, default: Int) -> Int = SharedPreferences::getInt
}
