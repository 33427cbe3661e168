/*
 * Reusable reference to Editor.putString, shaped for PreferenceProperty's setter parameter.
 */
package app.preference

import android.content.SharedPreferences

object PutStringRef {
    val instance: SharedPreferences.Editor.(key: String, value: String?) -> SharedPreferences.Editor = SharedPreferences.Editor::putString
}
