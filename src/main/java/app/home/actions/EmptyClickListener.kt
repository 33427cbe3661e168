/*
 * A single shared click listener whose onClick ignores every click.
 */
package app.home.actions

import android.view.View

object EmptyClickListener : View.OnClickListener {

    override fun onClick(v: View?) = Unit

}
