/*
 * Shows Language rows in a RecyclerView, each with an icon, a title, a selected mark and a
 * separator. A row counts as selected when its code equals the current app language. A click on an
 * unselected row reaches listener through LanguageClickListener. The colors are read from
 * resources at construction and can be replaced later.
 */
package app.language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinovio.canblu.R
import com.brinovio.canblu.config.App
import java.util.Locale

class LanguageAdapter(
    private val languages: List<Language>,
    context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While this is null, clicks on rows have no effect.
     */
    var listener: LanguageSelectListener? = null
    /**
     * Read at bind time through holder.adapter, so a change applies only to rows bound after it.
     */
    var selectedColor: Int = ContextCompat.getColor(context, R.color.item_container_text_selected)
    var defaultColor: Int = ContextCompat.getColor(context, R.color.item_container_text)

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Lets LanguageClickListener reach this adapter's listener from the holder alone.
        val adapter: LanguageAdapter = this@LanguageAdapter
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only LanguageViewHolder.
        val holder = viewHolder as LanguageViewHolder
        val item = languages[position]
        // For example, with 4 languages only position 3 hides its separator.
        val itemLatest = position == languages.size - 1

        with(holder.itemView) {
            findViewById<ImageView>(R.id.itemLanguageIcon).setImageResource(item.languageIcon)
            findViewById<TextView>(R.id.itemLanguageTitle).setText(item.languageValue)
            findViewById<View>(R.id.itemLanguageSeparator).visibility = if (itemLatest) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // Uses the stored app language, or the default locale's language when App.appHelper or
            // appLanguage is null. Codes must match exactly, case included.
            val currentLanguageCode = App.appHelper?.appLanguage ?: Locale.getDefault().language
            val isSelected = currentLanguageCode == item.languageCode

            // A new listener is set on each bind so that it carries this row's selected state at
            // bind time.
            setOnClickListener(
                LanguageClickListener(isSelected, holder, item, itemLatest)
            )

            findViewById<ImageView>(R.id.itemLanguageSelect).setImageResource(if (isSelected) {
                R.drawable.item_selected
            } else {
                R.drawable.item_not_selected
            })
            
            findViewById<TextView>(R.id.itemLanguageTitle).setTextColor(
                if (isSelected) {
                    holder.adapter.selectedColor
                } else {
                    holder.adapter.defaultColor
                }
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_language, parent, false)
        return LanguageViewHolder(view)
    }

    override fun getItemCount(): Int = languages.size

}
