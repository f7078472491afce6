package com.shizhefei.view.indicator.slidebar

import android.view.View

/** Stand-in: the bar an indicator draws at its selected tab. */
interface ScrollBar {
    enum class Gravity { TOP, TOP_FLOAT, BOTTOM, BOTTOM_FLOAT, CENTENT, CENTENT_BACKGROUND }

    /** Bar height for a tab of [tabHeight] px. */
    fun getHeight(tabHeight: Int): Int

    /** Bar width for a tab of [tabWidth] px. */
    fun getWidth(tabWidth: Int): Int

    /** The view drawn as the bar (sized by getWidth/getHeight). */
    fun getSlideView(): View

    fun getGravity(): Gravity

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
}
