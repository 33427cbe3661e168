/*
 * One row of the language list, holding a string resource, a code and an icon resource, with zero
 * and empty defaults.
 */
package app.language

data class Language(val languageValue: Int = 0, val languageCode: String = "", val languageIcon: Int = 0)
