/*
 * Property delegate that ties a Kotlin property to one SharedPreferences key. The supplied getter
 * and setter functions let this one class handle any stored type, with the default returned for an
 * absent key.
 */
package app.preference

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceProperty<T>(
        private val sharedPreferences: SharedPreferences,
        private val key: String,
        private val defaultValue: T,
        private val getter: SharedPreferences.(key: String, default: T) -> T,
        private val setter: SharedPreferences.Editor.(key: String, value: T) -> SharedPreferences.Editor
) : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T =
            sharedPreferences.getter(key, defaultValue)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // apply updates memory at once and writes to disk in the background, reporting no failure
        // to the caller.
        sharedPreferences.edit().setter(key, value).apply()
    }
}
