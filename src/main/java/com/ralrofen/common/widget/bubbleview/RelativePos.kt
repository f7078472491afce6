package com.ralrofen.common.widget.bubbleview

/**
 * Where a bubble sits next to its anchor: [horizontalRelate] 0 centred, 1 to its left, 2 to its
 * right; [verticalRelate] 0 centred, 1 above, 2 below.
 */
data class RelativePos(val horizontalRelate: Int, val verticalRelate: Int) {
    /** The side of the bubble its arrow is on. */
    val arrowDirection: BubbleStyle.ArrowDirection
        get() = when {
            verticalRelate == 1 -> BubbleStyle.ArrowDirection.Down
            verticalRelate == 2 -> BubbleStyle.ArrowDirection.Up
            horizontalRelate == 1 -> BubbleStyle.ArrowDirection.Right
            horizontalRelate == 2 -> BubbleStyle.ArrowDirection.Left
            else -> BubbleStyle.ArrowDirection.None
        }
}
