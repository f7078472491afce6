package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ralrofen.libs.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Stand-in for the jaygoo range seek bar: a track from min to max with two thumbs (left and right
 * value, at least [minInterval] apart). With steps set, values snap to them. Dragging a thumb
 * reports the values with isFromUser = true; setProgress reports them with false.
 */
open class RangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var min = 0f
    private var max = 100f
    private var steps = 0
    private var interval = 0f
    private var left = 0f
    private var right = 100f
    private var listener: OnRangeChangedListener? = null
    private var dragging: Boolean? = null // true = left thumb
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 2 * density }
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; strokeWidth = 2 * density }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val thumbRadius = 10 * density

    init {
        // The bounds the layout sets (rsb_min, rsb_max), else 0-100.
        context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar).run {
            setRange(getFloat(R.styleable.RangeSeekBar_rsb_min, min), getFloat(R.styleable.RangeSeekBar_rsb_max, max))
            recycle()
        }
    }

    /** The least distance kept between the two values. */
    val minInterval: Float
        @JvmName("minIntervalValue") get() = interval

    fun getMinInterval(): Float = interval

    fun setRange(min: Float, max: Float) = setRange(min, max, interval)

    fun setRange(min: Float, max: Float, minInterval: Float) {
        this.min = min
        this.max = if (max > min) max else min
        interval = minInterval
        left = left.coerceIn(this.min, this.max)
        right = right.coerceIn(this.min, this.max)
        invalidate()
    }

    /** Splits the range into [steps] equal parts; values snap to them (0 = no snapping). */
    fun setSteps(steps: Int) {
        this.steps = steps
    }

    /** The stand-in shows no value bubbles, so the format is only accepted. */
    fun setIndicatorTextDecimalFormat(formatPattern: String) {}

    fun setOnRangeChangedListener(listener: OnRangeChangedListener?) {
        this.listener = listener
    }

    /** Sets the left value. */
    fun setProgress(value: Float) = setProgress(value, right)

    fun setProgress(leftValue: Float, rightValue: Float) {
        left = snap(leftValue.coerceIn(min, max))
        right = snap(rightValue.coerceIn(min, max)).coerceAtLeast(left)
        invalidate()
        listener?.onRangeChanged(this, left, right, false)
    }

    private fun snap(value: Float): Float {
        if (steps <= 0) return value
        val step = (max - min) / steps
        return min + ((value - min) / step).roundToInt() * step
    }

    private fun trackStart() = paddingLeft + thumbRadius
    private fun trackEnd() = width - paddingRight - thumbRadius
    private fun xOf(value: Float) = trackStart() + (trackEnd() - trackStart()) * if (max > min) (value - min) / (max - min) else 0f
    private fun valueOf(x: Float) = min + (max - min) * ((x - trackStart()) / (trackEnd() - trackStart())).coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint)
        canvas.drawLine(xOf(left), y, xOf(right), y, activePaint)
        canvas.drawCircle(xOf(left), y, thumbRadius, thumbPaint)
        canvas.drawCircle(xOf(right), y, thumbRadius, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val isLeft = abs(event.x - xOf(left)) <= abs(event.x - xOf(right)) && !(left == right && event.x > xOf(right))
                dragging = isLeft
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this, isLeft)
                move(event.x)
            }
            MotionEvent.ACTION_MOVE -> move(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging?.let { listener?.onStopTrackingTouch(this, it) }
                dragging = null
            }
        }
        return true
    }

    private fun move(x: Float) {
        val isLeft = dragging ?: return
        val value = snap(valueOf(x))
        if (isLeft) left = value.coerceAtMost(right - interval).coerceAtLeast(min)
        else right = value.coerceAtLeast(left + interval).coerceAtMost(max)
        invalidate()
        listener?.onRangeChanged(this, left, right, true)
    }
}
