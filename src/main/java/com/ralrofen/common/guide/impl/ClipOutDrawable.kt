/*
 * Paints its bounds in one colour except for a cut-out region. The setters only store the colour,
 * radius, shape or hole and call invalidateSelf. draw rebuilds the path from that state on every
 * pass, so the setters may be called in any order.
 */
package com.ralrofen.common.guide.impl

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A dimming fill with a hole cut out where the guide's target is: the hole is a rectangle with
 * rounded corners ([setCorner]) or an oval ([setClipIsOval]). No hole until [changeTargetBounds].
 */
class ClipOutDrawable : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private val hole = RectF()
    private var corner = 0f
    private var oval = false

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    fun setCorner(radius: Float) {
        corner = radius
        invalidateSelf()
    }

    fun setClipIsOval(isOval: Boolean) {
        oval = isOval
        invalidateSelf()
    }

    fun changeTargetBounds(left: Int, top: Int, right: Int, bottom: Int) {
        hole.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        path.reset()
        // Even-odd fill leaves the hole unpainted. The hole's area is covered by both the outer
        // rectangle and the hole shape, both wound clockwise, so a non-zero rule would fill it as
        // well.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(RectF(bounds), Path.Direction.CW)
        // An empty hole, as at start or whenever right <= left or bottom <= top, adds nothing, and
        // the whole bounds are dimmed.
        if (!hole.isEmpty) {
            if (oval) path.addOval(hole, Path.Direction.CW)
            else path.addRoundRect(hole, corner, corner, Path.Direction.CW)
        }
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent, because the hole and any alpha leave what lies below visible.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
