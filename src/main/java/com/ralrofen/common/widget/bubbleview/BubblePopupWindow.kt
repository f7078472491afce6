package com.ralrofen.common.widget.bubbleview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * A popup holding [contentView] whose bubble ([bubbleView], inside it) points its arrow at an
 * anchor. Taps outside close it.
 */
open class BubblePopupWindow(
    contentView: View,
    private val bubbleView: BubbleStyle?
) : PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    /** Least distance kept between the popup and the screen edges, in px. */
    private var screenPadding = 0

    init {
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setPadding(padding: Int) {
        screenPadding = padding
    }

    /** Shows the popup at [pos] next to [anchor], [marginH] / [marginV] px away. */
    fun showArrowTo(anchor: View, pos: RelativePos, marginH: Int, marginV: Int) =
        showArrowTo(anchor, pos.arrowDirection, if (pos.verticalRelate != 0) marginV else marginH)

    /** Closes the popup by itself [millis] ms from now. */
    fun setCancelOnLater(millis: Long) {
        contentView.postDelayed({ if (isShowing) dismiss() }, millis)
    }

    /**
     * Shows the popup next to [anchor] on the side the arrow names (Up: below the anchor, with the
     * arrow on top pointing up at it), [margin] px away, kept inside the screen.
     */
    fun showArrowTo(anchor: View, direction: BubbleStyle.ArrowDirection, margin: Int) {
        bubbleView?.setArrowDirection(direction)
        val view = contentView
        val screenW = anchor.resources.displayMetrics.widthPixels
        val screenH = anchor.resources.displayMetrics.heightPixels
        view.measure(
            View.MeasureSpec.makeMeasureSpec(screenW - 2 * screenPadding, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(screenH, View.MeasureSpec.AT_MOST)
        )
        val w = view.measuredWidth
        val h = view.measuredHeight
        val loc = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val centerX = loc[0] + anchor.width / 2
        val centerY = loc[1] + anchor.height / 2
        var x: Int
        var y: Int
        when (direction) {
            BubbleStyle.ArrowDirection.Down -> { x = centerX - w / 2; y = loc[1] - h - margin }
            BubbleStyle.ArrowDirection.Left -> { x = loc[0] + anchor.width + margin; y = centerY - h / 2 }
            BubbleStyle.ArrowDirection.Right -> { x = loc[0] - w - margin; y = centerY - h / 2 }
            else -> { x = centerX - w / 2; y = loc[1] + anchor.height + margin }
        }
        x = x.coerceIn(screenPadding, (screenW - screenPadding - w).coerceAtLeast(screenPadding))
        y = y.coerceIn(0, (screenH - h).coerceAtLeast(0))
        bubbleView?.setArrowTo(anchor)
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
    }
}
