/*
 * Reusable reference to Editor.putInt, shaped for PreferenceProperty's setter parameter.
 */
package app.preference

import android.content.SharedPreferences

object PutIntRef {
    val instance: SharedPreferences.Editor.(key: String, value: Int) -> SharedPreferences.Editor = SharedPreferences.Editor::putInt
}
