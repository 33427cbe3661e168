/*
 * The callback that LanguageAdapter reaches with the Language of a clicked unselected row.
 */
package app.language

interface LanguageSelectListener {
    fun onLanguageSelected(language: Language)
}
