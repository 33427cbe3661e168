package app.menu.listeners

import android.view.View
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.NavHostFragment
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.MenuPage

class MainControlInfoClickListener(private val menuPage: MenuPage) : View.OnClickListener {
    override fun onClick(view: View?) {
        // With isConnected set it navigates, and only from the menu page; otherwise a message
        // dialog explains the refusal.
        if (menuPage.isConnected) {
            val directions = ActionOnlyNavDirections(R.id.action_menuPage_to_mainControlInfoPage)
            when (NavHostFragment.findNavController(menuPage).currentDestination?.id) {
                R.id.menuPage -> NavHostFragment.findNavController(menuPage).navigate(directions)
            }
        } else {
            MenuPage.showMessageDialog(menuPage, R.string.page_menu_illegal_action_message_info_page)
        }
    }
}
