/*
 * Draws a light grey full circle as a track, and over it an arc whose sweep is the progress ratio
 * times 360 degrees. Each property setter invalidates the view, so a change shows on the next
 * draw. The Number overloads only convert to Float for callers that hold ints or longs.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills from the top in proportion to currentProgress / maxProgress.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var maxProgress: Float = 100f
        set(value) {
            field = value
            invalidate()
        }

    var currentProgress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    fun setMaxProgress(value: Number) {
        maxProgress = value.toFloat()
    }

    fun setCurrentProgress(value: Number) {
        currentProgress = value.toFloat()
    }

    /** Colour of the filled part of the ring. */
    var outerColor: Int = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    var clockwise: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is a twelfth of the shorter side, and the oval is inset by half a stroke so
        // the line is not clipped at the edges; a 120 px view gets a 10 px ring.
        val stroke = width.coerceAtMost(height) / 12f
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        progressPaint.color = outerColor
        oval.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        // A zero or negative max draws no progress instead of dividing by zero, and the ratio is
        // clamped, so 150 of 100 draws a full ring.
        val ratio = if (maxProgress > 0f) (currentProgress / maxProgress).coerceIn(0f, 1f) else 0f
        val sweep = 360f * ratio
        // -90 degrees is twelve o'clock; a negative sweep draws the arc counter-clockwise.
        canvas.drawArc(oval, -90f, if (clockwise) sweep else -sweep, false, progressPaint)
    }
}
