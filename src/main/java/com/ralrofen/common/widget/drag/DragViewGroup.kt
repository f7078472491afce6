package com.ralrofen.common.widget.drag

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Holds the caption labels of one luxury photo and places each at its caption's position
 * (fractions of this view's size).
 */
class DragViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun addDrawView(view: DragView) {
        addView(view)
        post { place(view) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) for (i in 0 until childCount) (getChildAt(i) as? DragView)?.let { place(it) }
    }

    private fun place(view: DragView) {
        val caption = view.caption ?: return
        view.x = (caption.xCoordinate * width).coerceIn(0f, (width - view.width).coerceAtLeast(0).toFloat())
        view.y = (caption.yCoordinate * height).coerceIn(0f, (height - view.height).coerceAtLeast(0).toFloat())
    }
}
