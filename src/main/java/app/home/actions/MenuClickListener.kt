package app.home.actions

import android.view.View
import com.brinovio.canblu.R
import com.brinovio.canblu.view.components.circular_view.CircularKeychainView
import com.brinovio.canblu.view.pages.home.HomePage
import com.brinovio.canblu.view.pages.menu.PageMenuMode

class MenuClickListener(private val page: HomePage) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Opens the menu in FULL mode rather than the COMPACT default of ActionHomePageToMenuPage.
        val action = ActionHomePageToMenuPage(PageMenuMode.FULL)

        val navController = n.i.b.e.m(page)

        // Runs only when navController.c()?.h equals R.id.homePage; any other click is ignored.
        // beforeNavigate receives the keychain view before navController.e is called.
        if (navController.c()?.h == R.id.homePage) {
            page.keychainViewHandler.beforeNavigate(
                page.requireView().findViewById<CircularKeychainView>(R.id.pageHomeKeychains)
            )
            navController.e(action)
        }
    }

}
