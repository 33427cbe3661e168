/*
 * Shows the selectable languages in a vertical RecyclerView and applies a selection to the whole
 * app. The adapter is built lazily from LanguageTable, and the page registers itself as its
 * listener. onLanguageSelected writes the chosen code to App.appHelper and recreates the activity,
 * with calls on the main activity before and after. The hamburger and the button each get a
 * LanguageClickListener, told apart by the index 0 or 1.
 */
package com.brinovio.canblu.view.pages.language

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fragment.MainFragment
import app.language.Language
import app.language.LanguageAdapter
import app.language.LanguageSelectListener
import app.language.LanguageTable
import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import unnamed.LanguageClickListener

class LanguagePage : MainFragment(), LanguageSelectListener {
    // ───────────────────────────────────  VIEW INITIALIZATION & LIFECYCLE  ───────────────────────────────────
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Setup RecyclerView for language selection
        requireView().findViewById<RecyclerView>(R.id.pageLanguageRecycler).let {
            it.layoutManager = LinearLayoutManager(
                it.context,
                LinearLayoutManager.VERTICAL,
                false
            )
            // The first access here creates the lazy adapter, so a context is available for it;
            // the same adapter instance is reused if the view is created again.
            it.adapter = adapter
            adapter.listener = this
        }
        // Forces every row to rebind after the adapter and its listener are attached.
        adapter.notifyDataSetChanged()

        requireView().findViewById<ImageView>(R.id.pageLanguageHamburger).setOnClickListener(
            LanguageClickListener(
                0,
                this
            )
        )
        requireView().findViewById<Button>(R.id.pageLanguageButton)
            .setOnClickListener(LanguageClickListener(1, this))
    }

    // ───────────────────────────────────  UI ADAPTERS & HELPERS  ───────────────────────────────────
    /**
     * Adapter for displaying the list of selectable languages.
     * Uses the language preset stored under the "seoVer" key.
     */
    val adapter by lazy {
        val languages = LanguageTable.let {
            // A missing seoVer entry falls back to DEFAULT_INDEX, so with no entry the list comes
            // from languagesByPreset[0].
            val preset = it.versionCodes["seoVer"] ?: DEFAULT_INDEX
            it.languagesByPreset[preset]
        }
        LanguageAdapter(
            languages,
            context!!
        )
    }

    // ─────────────────────────  RECYCLERVIEW ADAPTER LISTENER  ─────────────────────────
    /**
     * Handles language selection, updating app preferences and restarting the activity.
     */
    override fun onLanguageSelected(language: Language) {
        // Update app preference and recreate activity for new language
        if (activity != null) {
            // Runs only while attached. The connection is reported lost first, and appLanguage is
            // written before recreate() so the rebuilt activity reads the new code. Scanning is
            // stopped last.
            mainActivity?.onConnectionLost()
            activity!!.apply {
                App.appHelper?.appLanguage = language.languageCode
                recreate()
            }
            mainActivity?.stopScanning()
        }
    }

    companion object {
        /** Default language index. */
        const val DEFAULT_INDEX = 0
    }

}
