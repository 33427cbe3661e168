/*
 * Fragment base that holds its host activity between attach and detach, and calls the overridable
 * setupViews on every resume.
 */
package app.fragment

import android.content.Context
import androidx.fragment.app.Fragment
import app.canbus.client.view.activities.main.MainActivityView

open class MainFragment : Fragment() {
    var mainActivity: MainActivityView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity is not a MainActivityView.
        mainActivity = activity as MainActivityView
    }

    override fun onResume() {
        super.onResume()
        setupViews()
    }

    override fun onDetach() {
        super.onDetach()
        mainActivity = null
    }

    open fun setupViews() {}
}
