/*
 * Uses a BubbleLinearLayout that is never added to a view tree, purely as a painter. The arrow
 * setters pass straight to it, and a drawable set as this view's background lays it out at this
 * view's size and draws it on each draw.
 */
package com.ralrofen.common.widget.bubbleview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView

/** A TextView drawn as a bubble: its text sits in a [BubbleLinearLayout]-style box with an arrow. */
class BubbleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), BubbleStyle {

    private val bubble = BubbleLinearLayout(context)

    override fun onAttachedToWindow() {
        // A background already set, from XML or in code, is kept, and then no bubble is drawn.
        super.onAttachedToWindow()
        // The bubble is drawn behind the text by the parent-sized background below.
        if (background == null) background = BubbleDrawable(bubble, this)
    }

    override fun setArrowDirection(direction: BubbleStyle.ArrowDirection) = bubble.setArrowDirection(direction)

    override fun getArrowDirection(): BubbleStyle.ArrowDirection = bubble.getArrowDirection()

    override fun setArrowTo(targetView: View?) = bubble.setArrowTo(targetView)

    override fun setArrowOffset(offset: Int) = bubble.setArrowOffset(offset)

    /** Draws [bubble] laid out at [owner]'s size. */
    private class BubbleDrawable(private val bubble: BubbleLinearLayout, private val owner: View) : android.graphics.drawable.Drawable() {
        override fun draw(canvas: android.graphics.Canvas) {
            // The bubble has no parent to lay it out, so before each draw it is measured and laid
            // out at exactly the owner's current size, which follows any resize.
            bubble.layoutParams = FrameLayout.LayoutParams(owner.width, owner.height)
            bubble.measure(View.MeasureSpec.makeMeasureSpec(owner.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(owner.height, View.MeasureSpec.EXACTLY))
            bubble.layout(0, 0, owner.width, owner.height)
            bubble.draw(canvas)
        }

        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) = Unit
        // Corners and the area beside the arrow stay transparent, so the drawable reports itself
        // as translucent; alpha and colour filters are ignored.
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }
}
