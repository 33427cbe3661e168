/*
 * Holds fixed language data: a map from seven string keys to the numbers 0 to 6, and seven ordered
 * lists of Language entries, one for each index 0 to 6. Both are built inside a companion object
 * and read through the class name. Each list has the List<Language> shape that LanguageAdapter
 * takes. Language is a data class, so the English entry in one list equals the English entry in
 * any other.
 */
package app.language

import com.brinovio.canblu.R

/**
 * The class has no instance state, and all of its data sits in the companion, so an instance gives
 * access to nothing extra.
 */
class LanguageTable {

    /**
     * The companion is named LanguageTableCompanion. From Kotlin the members read as
     * LanguageTable.versionCodes and LanguageTable.languagesByPreset. From Java they are reached
     * through getters on LanguageTable.LanguageTableCompanion. Both values are built together when
     * the companion is first initialized, and every Language and list object is then shared by all
     * readers.
     */
    companion object LanguageTableCompanion {

        /**
         * A mutable HashMap shared by every caller, so a put or a remove changes the table for the
         * whole process. Keys are exact, case-sensitive strings. get with a key not listed returns
         * null, while getValue throws NoSuchElementException. The values 0 to 6 are distinct and
         * line up with the indices of languagesByPreset. For example, "zaVer" gives 3, and
         * languagesByPreset[3] is the seven-entry list that starts with English and Polish. A
         * number outside 0 to 6 used as an index there throws IndexOutOfBoundsException. Iteration
         * is not guaranteed to follow the order written here.
         */
        val versionCodes = hashMapOf(
                "seoVer" to 0,
                "alemasatVer" to 1,
                "ampireVer" to 2,
                "zaVer" to 3,
                "omegaVer" to 4,
                "etsVer" to 5,
                "canimmoVer" to 6
        )

        /**
         * List sizes are 23, 4, 2, 7, 2, 2 and 23. The first and last lists hold the same 23
         * languages in the same order. The fifth and sixth both hold only English and Polish. When
         * a list is given to LanguageAdapter, its order becomes the row order, and its last entry
         * is drawn without a separator. Each code is compared by plain string equality with the
         * stored app language or Locale.getDefault().language. So entries such as "pt-rBR" and
         * "iw" show as selected only when that value is spelled exactly the same way. A code
         * should appear at most once per list, since a repeated code would mark two rows as
         * selected at once. A code chosen here may also be passed to LocaleHelper, which reads an
         * "-r" region marker, as in "pt-rBR", as the Locale's region.
         */
        val languagesByPreset = listOf(
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_polish, "pl", R.drawable.icon_language_pl),
                        Language(R.string.page_language_russian, "ru", R.drawable.icon_language_ru),
                        Language(R.string.page_language_german, "de", R.drawable.icon_language_de),
                        Language(R.string.page_language_italian, "it", R.drawable.icon_language_it),
                        Language(R.string.page_language_french, "fr", R.drawable.icon_language_fr),
                        Language(R.string.page_language_spanish, "es", R.drawable.icon_language_es),
                        Language(R.string.page_language_portugese, "pt", R.drawable.icon_language_pt),
                        Language(R.string.page_language_brasilianportugese, "pt-rBR", R.drawable.icon_language_pt_br),
                        Language(R.string.page_language_dutch, "nl", R.drawable.icon_language_nl),
                        Language(R.string.page_language_czech, "cs", R.drawable.icon_language_cz),
                        Language(R.string.page_language_slovak, "sk", R.drawable.icon_language_sk),
                        Language(R.string.page_language_bulgarian, "bg", R.drawable.icon_language_bg),
                        Language(R.string.page_language_hungarian, "hu", R.drawable.icon_language_hu),
                        Language(R.string.page_language_ukrainian, "uk", R.drawable.icon_language_ua),
                        Language(R.string.page_language_greek, "el", R.drawable.icon_language_el),
                        Language(R.string.page_language_estonian, "et", R.drawable.icon_language_et),
                        Language(R.string.page_language_lithuanian, "lt", R.drawable.icon_language_lt),
                        Language(R.string.page_language_korean, "ko", R.drawable.icon_language_ko),
                        Language(R.string.page_language_japanese, "ja", R.drawable.icon_language_ja),
                        Language(R.string.page_language_latvian, "lv", R.drawable.icon_language_lv),
                        Language(R.string.page_language_arabic, "ar", R.drawable.icon_language_ar),
                        Language(R.string.page_language_hebrew, "iw", R.drawable.icon_language_he)
                ),
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_german, "de", R.drawable.icon_language_de),
                        Language(R.string.page_language_spanish, "es", R.drawable.icon_language_es),
                        Language(R.string.page_language_italian, "it", R.drawable.icon_language_it)
                ),
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_german, "de", R.drawable.icon_language_de)
                ),
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_polish, "pl", R.drawable.icon_language_pl),
                        Language(R.string.page_language_german, "de", R.drawable.icon_language_de),
                        Language(R.string.page_language_italian, "it", R.drawable.icon_language_it),
                        Language(R.string.page_language_french, "fr", R.drawable.icon_language_fr),
                        Language(R.string.page_language_spanish, "es", R.drawable.icon_language_es),
                        Language(R.string.page_language_czech, "cs", R.drawable.icon_language_cz)
                ),
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_polish, "pl", R.drawable.icon_language_pl)
                ),
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_polish, "pl", R.drawable.icon_language_pl)
                ),
                listOf(
                        Language(R.string.page_language_english, "en", R.drawable.icon_language_en),
                        Language(R.string.page_language_polish, "pl", R.drawable.icon_language_pl),
                        Language(R.string.page_language_russian, "ru", R.drawable.icon_language_ru),
                        Language(R.string.page_language_german, "de", R.drawable.icon_language_de),
                        Language(R.string.page_language_italian, "it", R.drawable.icon_language_it),
                        Language(R.string.page_language_french, "fr", R.drawable.icon_language_fr),
                        Language(R.string.page_language_spanish, "es", R.drawable.icon_language_es),
                        Language(R.string.page_language_portugese, "pt", R.drawable.icon_language_pt),
                        Language(R.string.page_language_brasilianportugese, "pt-rBR", R.drawable.icon_language_pt_br),
                        Language(R.string.page_language_dutch, "nl", R.drawable.icon_language_nl),
                        Language(R.string.page_language_czech, "cs", R.drawable.icon_language_cz),
                        Language(R.string.page_language_slovak, "sk", R.drawable.icon_language_sk),
                        Language(R.string.page_language_bulgarian, "bg", R.drawable.icon_language_bg),
                        Language(R.string.page_language_hungarian, "hu", R.drawable.icon_language_hu),
                        Language(R.string.page_language_ukrainian, "uk", R.drawable.icon_language_ua),
                        Language(R.string.page_language_greek, "el", R.drawable.icon_language_el),
                        Language(R.string.page_language_estonian, "et", R.drawable.icon_language_et),
                        Language(R.string.page_language_lithuanian, "lt", R.drawable.icon_language_lt),
                        Language(R.string.page_language_korean, "ko", R.drawable.icon_language_ko),
                        Language(R.string.page_language_japanese, "ja", R.drawable.icon_language_ja),
                        Language(R.string.page_language_latvian, "lv", R.drawable.icon_language_lv),
                        Language(R.string.page_language_arabic, "ar", R.drawable.icon_language_ar),
                        Language(R.string.page_language_hebrew, "iw", R.drawable.icon_language_he)
                )
        )

    }
}
