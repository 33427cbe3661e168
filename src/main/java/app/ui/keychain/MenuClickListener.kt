/*
 * Opens the menu page in COMPACT mode when clicked, using the nav controller found from the
 * CircularKeychainView it was built with, not from the clicked view.
 */
package app.ui.keychain

import android.view.View
import androidx.navigation.Navigation
import app.home.actions.ActionHomePageToMenuPage
import com.brinovio.canblu.R
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView
import com.brinovio.canblu.view.pages.menu.PageMenuMode

class MenuClickListener(private val keychainView: CircularKeychainView) : View.OnClickListener {
    override fun onClick(view: View?) {
        ActionHomePageToMenuPage(PageMenuMode.COMPACT)
            .also { action ->
                Navigation.findNavController(keychainView).also {
                    // Navigates only while homePage is current, so a second click after leaving
                    // it, or a click on any other destination, is ignored.
                    if (it.currentDestination?.id == R.id.homePage) {
                        it.navigate(action)
                    }
                }
            }
    }
}
