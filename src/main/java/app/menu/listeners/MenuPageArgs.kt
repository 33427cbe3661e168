/*
 * Navigation arguments for the menu page, holding one menuMode that defaults to COMPACT.
 * fromBundle sets the bundle's class loader to this class's loader, then reads "menuMode" when the
 * key is present.
 */
package app.menu.listeners

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.brinovio.canblu.view.pages.menu.PageMenuMode
import java.io.Serializable

public data class MenuPageArgs(
    public val menuMode: PageMenuMode = PageMenuMode.COMPACT,
) : NavArgs {

    public companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): MenuPageArgs {
            bundle.classLoader = MenuPageArgs::class.java.classLoader
            val __menuMode : PageMenuMode?
            if (bundle.containsKey("menuMode")) {
                // If PageMenuMode is neither Parcelable nor Serializable, reading fails with
                // UnsupportedOperationException.
                if (Parcelable::class.java.isAssignableFrom(PageMenuMode::class.java) ||
                        Serializable::class.java.isAssignableFrom(PageMenuMode::class.java)) {
                    __menuMode = bundle.get("menuMode") as PageMenuMode?
                } else {
                    throw
                    UnsupportedOperationException(PageMenuMode::class.java.getName() +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // Only a key that is present but holds null throws; a missing key is not an error.
                if (__menuMode == null) {
                    throw IllegalArgumentException("Argument \"menuMode\" is marked as non-null but was passed a null value.")
                }
            } else {
                // An absent key falls back to COMPACT, the same value as the constructor default.
                __menuMode = PageMenuMode.COMPACT
            }
            return MenuPageArgs(__menuMode)
        }
    }
}
