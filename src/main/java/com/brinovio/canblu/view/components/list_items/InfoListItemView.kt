/*
 * Builds a reusable list row from an inflated layout. The row holds a title, an optional subtitle,
 * a small icon, an optional big icon, an optional clickable action icon and a separator. The
 * constructor reads the XML attributes once and passes each one through the same public setters
 * that callers use later, so attribute defaults and runtime changes follow one path. Each setter
 * looks up its child by id on every call instead of keeping a reference, so the setters work only
 * after init has inflated the layout.
 */
package com.brinovio.canblu.view.components.list_items

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.brinovio.canblu.R

class InfoListItemView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    init {
        // Inflation must come first because every setter called below finds its child views by id
        // inside this layout, which is attached directly to this view.
        inflate(context, R.layout.view_list_item, this)
        context.obtainStyledAttributes(attributeSet, R.styleable.InfoListItemView).apply {
            try {
                setTitle(getString(R.styleable.InfoListItemView_InfoListItemView_title))
                setSubtitle(getString(R.styleable.InfoListItemView_InfoListItemView_subtitle))
                // The subtitle stays hidden unless this attribute is true, even when subtitle text
                // is supplied.
                setSubtitleVisibility(
                    getBoolean(
                        R.styleable.InfoListItemView_InfoListItemView_showSubTitle,
                        false
                    )
                )
                setItemIcon(
                    getResourceId(
                        R.styleable.InfoListItemView_InfoListItemView_icon,
                        0
                    )
                )
                // A resource id of 0 means the attribute is absent, and setActionItemIcon and
                // setBigIcon both treat 0 as a request to hide their image.
                setActionItemIcon(
                    getResourceId(
                        R.styleable.InfoListItemView_InfoListItemView_actionIcon,
                        0
                    )
                )
                // The separator is shown by default and hidden only when the attribute is
                // explicitly false.
                setSeparatorVisibility(
                    getBoolean(
                        R.styleable.InfoListItemView_InfoListItemView_showSeparator,
                        true
                    )
                )
                setBigIcon(
                    getResourceId(
                        R.styleable.InfoListItemView_InfoListItemView_bigIcon,
                        0
                    )
                )
            } catch (e: Exception) {
                throw Exception(e.message)
            } finally {
                // The styled attribute array is recycled in finally, so it is released whether or
                // not a setter throws.
                recycle()
            }
        }
    }

    /**
     * A null id leaves the current image untouched, but init always passes a non-null id, which is
     * 0 when the icon attribute is missing.
     */
    fun setItemIcon(@DrawableRes icon: Int?) {
        icon?.let {
            findViewById<ImageView>(R.id.viewListItemIcon).apply {
                setImageResource(icon)
            }
        }
    }

    fun setBigIcon(@DrawableRes icon: Int) {
        if (icon != 0) {
            findViewById<ImageView>(R.id.viewListItemBigIcon).apply {
                setImageResource(icon)
                isVisible = true
            }
        } else {
            findViewById<ImageView>(R.id.viewListItemBigIcon).apply {
                isVisible = false
            }
        }
    }

    /**
     * Shows the action icon with the given drawable, or hides it for 0; its click handler is
     * attached separately through setActionItem.
     */
    fun setActionItemIcon(@DrawableRes icon: Int) {
        if (icon != 0) {
            findViewById<ImageView>(R.id.viewListItemActionIcon).apply {
                isVisible = true
            }
            findViewById<ImageView>(R.id.viewListItemActionIcon).setImageResource(icon)
        } else {
            findViewById<ImageView>(R.id.viewListItemActionIcon).apply {
                isVisible = false
            }
        }
    }

    /**
     * Replaces any earlier click handler on the action icon; passing null installs a listener that
     * does nothing, and the icon still becomes clickable.
     */
    fun setActionItem(action: (() -> Unit)?) {
        findViewById<ImageView>(R.id.viewListItemActionIcon).apply {
            setOnClickListener(ActionClickListener(action))
        }
    }

    class ActionClickListener(private val action: (() -> Unit)?) : View.OnClickListener {
        override fun onClick(view: View?) {
            action?.invoke()
        }
    }

    fun setTitle(value: String?) {
        findViewById<TextView>(R.id.viewListItemTitle).apply {
            text = value
        }
    }

    fun setSubtitle(value: String?) {
        findViewById<TextView>(R.id.viewListItemSubtitle).apply {
            text = value
        }
    }

    fun setSubtitleVisibility(show: Boolean) {
        findViewById<TextView>(R.id.viewListItemSubtitle).apply {
            isVisible = show
        }
    }

    fun setSeparatorVisibility(show: Boolean) {
        findViewById<View>(R.id.viewListItemSeparator).apply {
            // INVISIBLE rather than GONE keeps the separator's space, so hiding it does not shift
            // the rest of the row.
            visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }
}
