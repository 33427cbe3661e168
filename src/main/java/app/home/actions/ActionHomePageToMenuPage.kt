/*
 * Navigation directions from the home page to the menu page that carry a PageMenuMode under
 * "menuMode", defaulting to COMPACT.
 */
package app.home.actions

import android.os.Bundle
import android.os.Parcelable
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.PageMenuMode
import java.io.Serializable
import androidx.navigation.NavDirections

data class ActionHomePageToMenuPage(
    val menuMode: PageMenuMode = PageMenuMode.COMPACT
) : NavDirections {

    override fun getActionId(): Int = R.id.action_homePage_to_menuPage

    /**
     * There is no else branch here, so a PageMenuMode that is neither Parcelable nor Serializable
     * gives an empty Bundle instead of an error.
     */
    override fun getArguments(): Bundle = Bundle().apply {
        if (Parcelable::class.java.isAssignableFrom(PageMenuMode::class.java)) {
            putParcelable("menuMode", menuMode as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(PageMenuMode::class.java)) {
            putSerializable("menuMode", menuMode as Serializable)
        }
    }
}
