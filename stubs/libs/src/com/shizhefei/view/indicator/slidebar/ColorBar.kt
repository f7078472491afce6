package com.shizhefei.view.indicator.slidebar

import android.content.Context
import android.view.View

/** Stand-in: a bar of one colour, [height] px high, as wide as the tab unless [width] is set. */
open class ColorBar @JvmOverloads constructor(
    context: Context,
    color: Int,
    protected val height: Int,
    private val gravity: ScrollBar.Gravity = ScrollBar.Gravity.BOTTOM,
) : ScrollBar {

    var width = 0
    private val view = View(context).apply { setBackgroundColor(color) }

    fun setColor(color: Int) = view.setBackgroundColor(color)

    override fun getHeight(tabHeight: Int) = if (height == 0) tabHeight else height

    override fun getWidth(tabWidth: Int) = if (width == 0) tabWidth else width

    override fun getSlideView(): View = view

    override fun getGravity() = gravity

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
}
