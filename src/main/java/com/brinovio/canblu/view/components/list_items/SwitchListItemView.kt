/*
 * Builds a list row with a title, an optional subtitle, an icon, a separator and a switch. It
 * inflates its layout and applies the XML attributes through the same setters used at runtime.
 * Three setters drive the switch, and they differ in how they treat the change listener: setState
 * keeps whatever listener is attached, setInitialState removes it, and setOnCheckedAction installs
 * one that forwards each new checked value to a lambda. To set a value silently and still hear
 * later toggles, callers must call setInitialState before setOnCheckedAction.
 */
package com.brinovio.canblu.view.components.list_items

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import com.brinovio.canblu.R

class SwitchListItemView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    init {
        // Inflate before reading the attributes, since each setter below looks up its child view
        // by id.
        inflate(context, R.layout.view_list_switch_item, this)
        context.obtainStyledAttributes(attributeSet, R.styleable.SwitchListItemView).apply {
            try {
                setTitle(getString(R.styleable.SwitchListItemView_SwitchListItemView_title))
                setSubtitle(getString(R.styleable.SwitchListItemView_SwitchListItemView_subtitle))
                // The subtitle is hidden unless this attribute is explicitly true.
                setSubtitleVisibility(
                    getBoolean(
                        R.styleable.SwitchListItemView_SwitchListItemView_showSubTitle,
                        false
                    )
                )
                // getResourceId returns 0 when the icon attribute is absent, and that 0 is passed
                // on to setImageResource.
                setItemIcon(
                    getResourceId(
                        R.styleable.SwitchListItemView_SwitchListItemView_icon,
                        0
                    )
                )
                setSeparatorVisibility(
                    getBoolean(
                        R.styleable.SwitchListItemView_SwitchListItemView_showSeparator,
                        true
                    )
                )
            } catch (e: Exception) {
                throw Exception(e.message)
            } finally {
                // Recycling in finally releases the attribute array even when a setter throws.
                recycle()
            }
        }
    }

    fun setItemIcon(@DrawableRes icon: Int?) {
        icon?.let {
            findViewById<ImageView>(R.id.viewListSwitchItemIcon).apply {
                setImageResource(icon)
            }
        }
    }

    fun setTitle(value: String?) {
        findViewById<TextView>(R.id.viewListSwitchItemTitle).apply {
            text = value
        }
    }

    fun setSubtitle(value: String?) {
        findViewById<TextView>(R.id.viewListSwitchItemSubtitle).apply {
            text = value
        }
    }

    fun setSubtitleVisibility(show: Boolean) {
        findViewById<TextView>(R.id.viewListSwitchItemSubtitle).apply {
            isVisible = show
        }
    }

    fun setSeparatorVisibility(show: Boolean) {
        findViewById<View>(R.id.viewListSwitchItemSeparator).apply {
            visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * This affects only the switch, not the whole row; GONE also removes the switch's space from
     * the layout.
     */
    fun setVisible(show: Boolean) {
        findViewById<SwitchCompat>(R.id.viewListSwitchItemAction).apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * When the value differs from the current one, an attached listener fires, so the action set
     * by setOnCheckedAction sees this change.
     */
    fun setState(on: Boolean) {
        findViewById<SwitchCompat>(R.id.viewListSwitchItemAction).apply {
            isChecked = on
        }
    }

    /**
     * Detaching the listener before setting the value keeps any callback from firing, and the
     * switch stays without a listener until setOnCheckedAction is called again.
     */
    fun setInitialState(on: Boolean) {
        findViewById<SwitchCompat>(R.id.viewListSwitchItemAction).apply {
            setOnCheckedChangeListener(null)
            isChecked = on
        }
    }

    fun setOnCheckedAction(action: (on: Boolean) -> Unit) {
        findViewById<SwitchCompat>(R.id.viewListSwitchItemAction).apply {
            // Replaces any earlier listener; the lambda receives the new checked state on each
            // change, whether it comes from a tap or from setState.
            setOnCheckedChangeListener(CheckedChangeListener(action))
        }
    }

    class CheckedChangeListener(private val action: (on: Boolean) -> Unit) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, on: Boolean) {
            action(on)
        }
    }
}
