package app.home.actions

import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.brinovio.canblu.R
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView
import com.brinovio.canblu.view.pages.home.HomePage
import com.brinovio.canblu.view.pages.menu.PageMenuMode

class MenuClickListener(private val page: HomePage) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Opens the menu in FULL mode rather than the COMPACT default of ActionHomePageToMenuPage.
        val action = ActionHomePageToMenuPage(PageMenuMode.FULL)

        val navController = NavHostFragment.findNavController(page)

        // Runs only when the current destination is R.id.homePage; any other click is ignored.
        // beforeNavigate receives the keychain view before navController.navigate is called.
        if (navController.currentDestination?.id == R.id.homePage) {
            page.keychainViewHandler.beforeNavigate(
                page.requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains)
            )
            navController.navigate(action)
        }
    }

}
