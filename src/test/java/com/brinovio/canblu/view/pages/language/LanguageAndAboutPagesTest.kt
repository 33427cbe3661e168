/*
 * Checks the language and About pages reached from the Plus page's menu: choosing a language
 * stores its code and recreates the activity in that locale, and the manual row opens a viewer or,
 * when nothing resolves the intent, shows a toast. Because the app changes the JVM default locale,
 * each test's instance saves it on construction and puts it back after the test.
 */
package com.brinovio.canblu.view.pages.language

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import com.brinovio.canblu.view.pages.home.click
import com.brinovio.canblu.view.pages.home.idle
import com.brinovio.canblu.view.pages.home.launch
import com.brinovio.canblu.view.pages.home.page
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageAndAboutPagesTest {
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale) // the app sets the JVM default with the language

    /** Plus page's hamburger (Menu in FULL mode), then the Menu row [row]. */
    private fun fromMenu(row: Int) = launch().also { it.click(R.id.pagePlusHamburger); it.click(row) }

    @Test
    fun pickingALanguageStoresItAndRecreatesTheActivityInIt() {
        val activity = fromMenu(R.id.pageMenuLanguage)
        val list = activity.findViewById<RecyclerView>(R.id.pageLanguageRecycler)
        // The recycler lays out only visible rows; scrolling to position 8 brings the wanted row
        // among the children searched next.
        list.scrollToPosition(8)
        idle()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        rows.first { it.findViewById<TextView>(R.id.itemLanguageTitle).text == "Brazilian Portuguese" }.performClick()
        idle()

        assertEquals("pt-rBR", App.appHelper!!.appLanguage)
        // The old instance is no longer resumed, so the only resumed activity must be the
        // recreated one.
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        assertNotSame(activity, recreated)
        assertEquals(Locale("pt", "BR"), recreated.resources.configuration.locales[0])
    }

    @Test
    fun manualRowOpensTheManualLinkAndWithoutAHandlerShowsTheToast() {
        val activity = fromMenu(R.id.pageMenuAboutApp)
        assertEquals(R.id.aboutAppPage, activity.page())
        // Drains every recorded start; generateSequence stops at the first null.
        fun started() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        started() // the permission request at start
        activity.click(R.id.pageAboutAppManual)
        assertEquals(activity.getString(R.string.no_application_found_for_action), ShadowToast.getTextOfLatestToast())
        // With no handler the toast shows and no activity is started.
        assertEquals(emptyList<Intent>(), started())

        val manual = Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.page_about_app_manual_browser_link)))
        // Registers a handler for exactly this intent, so the next click resolves it and starts
        // one activity.
        shadowOf(activity.packageManager).addResolveInfoForIntent(manual,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        activity.click(R.id.pageAboutAppManual)
        val started = started().single()
        assertEquals(manual.action, started.action)
        assertEquals(manual.data, started.data)
    }
}
