/*
 * Draws numStars stars in equal cells, the filled paint over the empty one and clipped to the
 * share of rating each star holds; taps and drags round up to a whole star and tell the listener.
 */
package com.willy.ratingbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Stand-in for the rating bar library's BaseRatingBar: five stars, filled up to [rating]; a tap
 * or drag (when clickable) sets a whole-star rating and tells the listener.
 */
open class BaseRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: BaseRatingBar, rating: Float, fromUser: Boolean)
    }

    var numStars: Int = 5
        set(value) {
            field = value.coerceAtLeast(1)
            invalidate()
        }

    var rating: Float = 0f
        set(value) {
            field = value.coerceIn(0f, numStars.toFloat())
            invalidate()
        }

    private var listener: OnRatingChangeListener? = null
    /**
     * The stub paints stars in two fixed colours and reads no star images, unlike the library,
     * whose stars are drawables a layout can set (srb_drawableFilled, srb_drawableEmpty).
     */
    private val filled = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFB400") }
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#DDDDDD") }
    private val star = Path()

    init {
        // Tappable unless the layout says android:clickable="false" (a rating that is only shown).
        if (attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "clickable") == null) {
            isClickable = true
        }
    }

    @JvmName("setRatingValue")
    fun setRating(value: Float) {
        rating = value
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (16 * resources.displayMetrics.density).toInt()
        val w = resolveSize(size * numStars + paddingLeft + paddingRight, widthMeasureSpec)
        val h = resolveSize(size + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || !isClickable) return false
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_UP) {
            val cell = (width - paddingLeft - paddingRight).toFloat() / numStars
            if (cell > 0) {
                val value = ceil((event.x - paddingLeft) / cell).coerceIn(1f, numStars.toFloat())
                if (value != rating) {
                    rating = value
                    listener?.onRatingChange(this, value, true)
                }
            }
            if (event.action == MotionEvent.ACTION_UP) performClick()
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val cell = (width - paddingLeft - paddingRight).toFloat() / numStars
        val size = min(cell, (height - paddingTop - paddingBottom).toFloat())
        for (i in 0 until numStars) {
            val cx = paddingLeft + cell * i + cell / 2
            val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
            starPath(cx, cy, size / 2 * 0.9f)
            canvas.drawPath(star, empty)
            val part = (rating - i).coerceIn(0f, 1f)
            if (part > 0f) {
                canvas.save()
                canvas.clipRect(cx - size / 2, cy - size / 2, cx - size / 2 + size * part, cy + size / 2)
                canvas.drawPath(star, filled)
                canvas.restore()
            }
        }
    }

    private fun starPath(cx: Float, cy: Float, r: Float) {
        star.reset()
        for (k in 0 until 10) {
            val radius = if (k % 2 == 0) r else r * 0.45f
            val angle = Math.PI / 5 * k - Math.PI / 2
            val x = cx + (radius * cos(angle)).toFloat()
            val y = cy + (radius * sin(angle)).toFloat()
            if (k == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
    }
}

/** Stand-in for the library's ScaleRatingBar (the original scales the stars when they change). */
open class ScaleRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseRatingBar(context, attrs, defStyleAttr)
