/*
 * Click listener that hands every tap to AboutAppNavigator.navigateToAboutApp.
 */
package app.menu.listeners

import android.view.View

class NavigateAboutClickListener(private val navigator: AboutAppNavigator) : View.OnClickListener {
    override fun onClick(view: View?) = navigator.navigateToAboutApp()
}
