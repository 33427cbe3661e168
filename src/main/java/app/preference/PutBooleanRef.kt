/*
 * Reusable reference to Editor.putBoolean, shaped for PreferenceProperty's setter parameter.
 */
package app.preference

import android.content.SharedPreferences

object PutBooleanRef {
    val instance: SharedPreferences.Editor.(key: String, value: Boolean) -> SharedPreferences.Editor = SharedPreferences.Editor::putBoolean
}
