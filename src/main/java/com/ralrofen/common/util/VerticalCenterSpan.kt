package com.ralrofen.common.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.ReplacementSpan

/**
 * Draws its text at [textSizePx] (e.g. a small "New" label after a title), its middle placed at
 * [centerRatio] of the line's height (0.5 = vertically centred on the line).
 */
class VerticalCenterSpan(private val textSizePx: Int, private val centerRatio: Float) : ReplacementSpan() {

    private fun spanPaint(paint: Paint): TextPaint = TextPaint(paint).apply { textSize = textSizePx.toFloat() }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (text == null) return 0
        return spanPaint(paint).measureText(text, start, end).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        if (text == null) return
        val p = spanPaint(paint)
        val fm = p.fontMetrics
        val middle = top + (bottom - top) * centerRatio
        val baseline = middle - (fm.ascent + fm.descent) / 2
        canvas.drawText(text, start, end, x, baseline, p)
    }
}
