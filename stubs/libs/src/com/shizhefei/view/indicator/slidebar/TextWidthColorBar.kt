/*
 * Sizes the bar to the measured title text of the selected tab, blending toward the next tab's
 * text width by the scroll offset; a text that measures zero gives the tab width instead.
 */
package com.shizhefei.view.indicator.slidebar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.shizhefei.view.indicator.Indicator

/** Stand-in: a [ColorBar] as wide as the title text of the tab it sits under. */
open class TextWidthColorBar @JvmOverloads constructor(
    context: Context,
    protected val indicator: Indicator,
    color: Int,
    height: Int,
    gravity: ScrollBar.Gravity = ScrollBar.Gravity.BOTTOM,
) : ColorBar(context, color, height, gravity) {

    private var position = 0
    private var offset = 0f

    override fun getWidth(tabWidth: Int): Int {
        val current = textWidth(getTextView(position))
        if (offset == 0f) return if (current > 0) current else tabWidth
        val next = textWidth(getTextView(position + 1))
        if (current <= 0 || next <= 0) return tabWidth
        return (current + (next - current) * offset).toInt()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this.position = position
        offset = positionOffset
    }

    /** The title of tab [position]: the first TextView in its item view. */
    protected open fun getTextView(position: Int): TextView? = findText(indicator.getItemView(position))

    protected open fun textWidth(textView: TextView?): Int {
        textView ?: return 0
        val text = textView.text?.toString() ?: return 0
        return textView.paint.measureText(if (textView.isAllCaps) text.uppercase() else text).toInt()
    }

    private fun findText(view: View?): TextView? = when (view) {
        is TextView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it)) }
        else -> null
    }
}
