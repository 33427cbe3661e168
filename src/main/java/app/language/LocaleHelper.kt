/*
 * Builds a Context whose resources use a chosen language, and turns stored codes into Locales.
 */
package app.language

import android.content.Context
import android.content.res.Configuration
import com.brinovio.canblu.config.App
import java.util.Locale

object LocaleHelper {

    /**
     * The default argument reads App.appHelper on each call, and it is null when appHelper or its
     * appLanguage is null.
     */
    fun createLocalizedContext(context: Context?,
                               languageCode: String? = App.appHelper?.appLanguage
    ): Context? {
        var configured: Context? = context

        // A null code returns the given context unchanged. Otherwise the process-wide default
        // Locale changes as a side effect, and a null context yields null.
        languageCode?.let {
            val locale = localeOf(languageCode)
            Locale.setDefault(locale)
            // Copies the current configuration so that only the locale differs in the new context.
            val configuration = Configuration(context?.resources?.configuration)
            configuration.setLocale(locale)
            configured = context?.createConfigurationContext(configuration)
        }

        return configured
    }

    /** A stored code as a Locale; an "-r" region marker, as in "pt-rBR", gives the region. */
    fun localeOf(languageCode: String): Locale = Locale.forLanguageTag(languageCode.replace("-r", "-"))
}
