/*
 * Forwards a click to the adapter's listener with the row's Language, but only if the row was not
 * selected when it was bound.
 */
package app.language

import android.view.View

internal class LanguageClickListener(
    private val isSelected: Boolean,
    private val holder: LanguageAdapter.LanguageViewHolder,
    private val item: Language,
    isLastElement: Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!isSelected) {
            holder.adapter.listener?.onLanguageSelected(item)
        }
    }


}
