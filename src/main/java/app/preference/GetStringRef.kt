/*
 * Reusable reference to SharedPreferences.getString, shaped for PreferenceProperty's getter
 * parameter.
 */
package app.preference

import android.content.SharedPreferences

object GetStringRef {
    val instance: SharedPreferences.(key: String, default: String?) -> String? = SharedPreferences::getString
}
