/*
 * Opens the language page from the menu page, either when called as a zero-argument function or
 * through a direct call.
 */
package app.menu.listeners

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.NavHostFragment
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.MenuPage

class LanguageNavigator(private val menuPage: MenuPage)
    : Function0<Unit> {
    override fun invoke() {
        navigateToLanguage()
    }
    fun navigateToLanguage() {
        val action = ActionOnlyNavDirections(R.id.action_menuPage_to_languagePage)
        // Navigates only while the menu page is the current destination; anywhere else, or with no
        // destination, nothing happens, so a repeated tap cannot navigate twice.
        when (NavHostFragment.findNavController(menuPage).currentDestination?.id) {
            R.id.menuPage -> NavHostFragment.findNavController(menuPage).navigate(action)
        }
    }
}
