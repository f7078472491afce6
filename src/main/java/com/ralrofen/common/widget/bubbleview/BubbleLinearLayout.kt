/*
 * Draws the bubble in onDraw as one white path, a rounded box plus a triangle, behind the
 * children. setArrowDirection picks the arrow's side and also moves the padding. Along that side,
 * a target view places the arrow first, then a fixed offset, and otherwise the middle. onDraw
 * recovers the box by subtracting the padding captured at construction from the current padding.
 */
package com.ralrofen.common.widget.bubbleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A LinearLayout drawn as a white rounded bubble with an arrow on one side. The arrow's room is
 * added to the padding set in XML, so children never overlap it.
 */
open class BubbleLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BubbleStyle {

    private val density = resources.displayMetrics.density
    private val arrowHeight = 6 * density
    private val arrowWidth = 12 * density
    private val cornerRadius = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()
    private var direction = BubbleStyle.ArrowDirection.None
    /**
     * -1 means no offset. setArrowTo and setArrowOffset each clear the other's field, so only the
     * last of the two calls counts.
     */
    private var arrowOffset = -1
    private var arrowTarget: View? = null
    /**
     * The padding the view had when constructed, before any arrow room was added. The arrow side
     * always gets base plus arrow height, so switching direction never piles up padding.
     */
    private val basePadding = intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom)

    init {
        // LinearLayout skips onDraw when it has no background, so without this the bubble would
        // never be drawn.
        setWillNotDraw(false)
    }

    override fun setArrowDirection(direction: BubbleStyle.ArrowDirection) {
        this.direction = direction
        val a = arrowHeight.toInt()
        setPadding(
            basePadding[0] + if (direction == BubbleStyle.ArrowDirection.Left) a else 0,
            basePadding[1] + if (direction == BubbleStyle.ArrowDirection.Up) a else 0,
            basePadding[2] + if (direction == BubbleStyle.ArrowDirection.Right) a else 0,
            basePadding[3] + if (direction == BubbleStyle.ArrowDirection.Down) a else 0
        )
        invalidate()
    }

    override fun getArrowDirection(): BubbleStyle.ArrowDirection = direction

    override fun setArrowTo(targetView: View?) {
        arrowTarget = targetView
        arrowOffset = -1
        invalidate()
    }

    override fun setArrowOffset(offset: Int) {
        arrowOffset = offset
        arrowTarget = null
        invalidate()
    }

    /** Where along its side the arrow's centre sits, in this view's coordinates. */
    private fun arrowCenter(horizontal: Boolean): Float {
        val length = if (horizontal) width else height
        val target = arrowTarget
        val center = when {
            target != null -> {
                // Both positions are on screen, so their difference puts the target's centre in
                // this view's coordinates.
                val mine = IntArray(2).also { getLocationOnScreen(it) }
                val its = IntArray(2).also { target.getLocationOnScreen(it) }
                if (horizontal) its[0] - mine[0] + target.width / 2f else its[1] - mine[1] + target.height / 2f
            }
            arrowOffset >= 0 -> arrowOffset.toFloat()
            else -> length / 2f
        }
        // Keeps the arrow's base clear of the rounded corners. At density 2, min is 16 + 12 = 28
        // px, so on a 200 px side a target centred at 190 px is drawn at 172 px. On a side shorter
        // than 2 * min, the centre stays at min.
        val min = cornerRadius + arrowWidth / 2
        return center.coerceIn(min, (length - min).coerceAtLeast(min))
    }

    override fun onDraw(canvas: Canvas) {
        // The extra padding on the arrow side is exactly the arrow height, so the box leaves that
        // strip free and the arrow tip reaches the view's edge.
        val box = RectF(
            paddingLeft - basePadding[0].toFloat(), paddingTop - basePadding[1].toFloat(),
            width - (paddingRight - basePadding[2]).toFloat(), height - (paddingBottom - basePadding[3]).toFloat()
        )
        path.reset()
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW)
        val half = arrowWidth / 2
        when (direction) {
            BubbleStyle.ArrowDirection.Up -> arrowCenter(true).let {
                path.moveTo(it - half, box.top); path.lineTo(it, 0f); path.lineTo(it + half, box.top); path.close()
            }
            BubbleStyle.ArrowDirection.Down -> arrowCenter(true).let {
                path.moveTo(it - half, box.bottom); path.lineTo(it, height.toFloat()); path.lineTo(it + half, box.bottom); path.close()
            }
            BubbleStyle.ArrowDirection.Left -> arrowCenter(false).let {
                path.moveTo(box.left, it - half); path.lineTo(0f, it); path.lineTo(box.left, it + half); path.close()
            }
            BubbleStyle.ArrowDirection.Right -> arrowCenter(false).let {
                path.moveTo(box.right, it - half); path.lineTo(width.toFloat(), it); path.lineTo(box.right, it + half); path.close()
            }
            BubbleStyle.ArrowDirection.None -> Unit
        }
        canvas.drawPath(path, paint)
        // The bubble is painted first; dispatchDraw draws the children after onDraw, so they sit
        // on top of it.
        super.onDraw(canvas)
    }
}
