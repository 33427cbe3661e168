/*
 * Click listener that hands every tap to LanguageNavigator.navigateToLanguage.
 */
package app.menu.listeners

import android.view.View

class LanguageClickListener(private val navigator: LanguageNavigator) : View.OnClickListener {
    override fun onClick(view: View?) = navigator.navigateToLanguage()
}
