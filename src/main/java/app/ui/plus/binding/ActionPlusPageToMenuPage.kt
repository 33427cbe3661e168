/*
 * Navigation directions from the plus page to the menu page, carrying one PageMenuMode argument
 * under the key "menuMode" that defaults to COMPACT.
 */
package app.ui.plus.binding

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.brinovio.canblu.R
import com.brinovio.canblu.view.pages.menu.PageMenuMode
import java.io.Serializable

data class ActionPlusPageToMenuPage(val menuMode: PageMenuMode = PageMenuMode.COMPACT) : NavDirections {
    override fun getActionId() = R.id.action_plusPage_to_menuPage
    override fun getArguments(): Bundle {
        val bundle = Bundle()
        // Parcelable is checked before Serializable, so a type implementing both is stored as
        // Parcelable; if it implements neither, the bundle is returned empty.
        when {
            Parcelable::class.java.isAssignableFrom(
                PageMenuMode::class.java
            ) -> {
                bundle.putParcelable("menuMode", menuMode as Parcelable)
            }
            Serializable::class.java.isAssignableFrom(
                PageMenuMode::class.java
            ) -> {
                bundle.putSerializable("menuMode", menuMode as Serializable)
            }
        }
        return bundle
    }
}
