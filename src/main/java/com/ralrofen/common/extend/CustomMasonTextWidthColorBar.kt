package com.ralrofen.common.extend

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.ralrofen.common.R
import com.shizhefei.view.indicator.Indicator
import com.shizhefei.view.indicator.slidebar.ScrollBar
import com.shizhefei.view.indicator.slidebar.TextWidthColorBar

/**
 * A rounded bar of [color], [height] px high, as wide as the title (R.id.tvIndicator) of the tab it
 * sits under; it follows the pager's scroll, growing or shrinking to the next title's width. A null
 * [context] (a fragment's before it is attached) falls back to the indicator view's.
 */
class CustomMasonTextWidthColorBar(
    context: Context?,
    indicator: Indicator,
    color: Int,
    height: Int,
    gravity: ScrollBar.Gravity = ScrollBar.Gravity.BOTTOM,
) : TextWidthColorBar(context ?: (indicator as View).context, indicator, color, height, gravity) {

    init {
        getSlideView().background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = height / 2f
        }
    }

    override fun getTextView(position: Int): TextView? =
        indicator.getItemView(position)?.findViewById(R.id.tvIndicator) ?: super.getTextView(position)
}
