package com.ralrofen.common.widget.bubbleview

import android.view.View

/**
 * A view drawn as a bubble: a rounded box with an arrow on one side pointing at something.
 */
interface BubbleStyle {

    /** The side of the bubble the arrow sits on (Up = arrow on top, pointing up). */
    enum class ArrowDirection {
        None, Left, Up, Right, Down
    }

    fun setArrowDirection(direction: ArrowDirection)

    fun getArrowDirection(): ArrowDirection

    /**
     * Places the arrow along its side so it points at [targetView] (null: at the middle of the
     * side).
     */
    fun setArrowTo(targetView: View?)

    /** Places the arrow's centre [offset] px from the bubble's left (Up/Down) or top edge. */
    fun setArrowOffset(offset: Int)
}
