/*
 * Applies a language the user picked to the whole application instead of the system locale. At
 * attach time the stored "app_language" value is read straight from the "com.brinovio.canblu"
 * shared preferences, because the companion's appHelper is only created later in onCreate. After
 * onCreate, every configuration change reapplies the same language through appHelper, so a system
 * change does not replace the choice. onCreate also installs a Timber debug tree.
 */
package com.brinovio.canblu.config

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import app.language.LocaleHelper
import app.preference.AppPreferences
import timber.log.Timber
import java.util.Locale

class App : Application() {
    override fun attachBaseContext(base: Context?) {
        val sharedPreferences = base?.getSharedPreferences(
            "com.brinovio.canblu",
            Context.MODE_PRIVATE
        )
        val selectedLanguage = sharedPreferences?.getString("app_language", null)
        var context = base
        if (selectedLanguage != null) {
            val locale = LocaleHelper.localeOf(selectedLanguage)
            Locale.setDefault(locale)
            val configuration = Configuration(base?.resources?.configuration)
            configuration.setLocale(locale)
            // The base context is replaced by one carrying the chosen locale, so resources
            // resolved through the application use that language.
            context = base?.createConfigurationContext(configuration)
        }
        super.attachBaseContext(context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // appHelper stays null until onCreate has run; a null language leaves the new
        // configuration as the system delivered it.
        val selectedLanguage = appHelper?.appLanguage
        if (selectedLanguage != null) {
            val locale = LocaleHelper.localeOf(selectedLanguage)
            Locale.setDefault(locale)
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    companion object {
        var appHelper: AppPreferences? = null
    }

    override fun onCreate() {
        super.onCreate()
        appHelper = AppPreferences(this)
        Timber.plant(Timber.DebugTree())
    }
}
