/*
 * After the normal text is drawn, puts a line one density pixel thick under each laid-out line of
 * text, in lineColor; setting lineColor redraws the view.
 */
package com.ralrofen.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that draws a line under its text in lineColor.
 */
class CustomUnderlineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Takes the text colour at construction; later text colour changes do not update it.
     */
    var lineColor: Int = currentTextColor
        set(value) {
            field = value
            invalidate()
        }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textLayout = layout ?: return
        linePaint.color = lineColor
        linePaint.strokeWidth = resources.displayMetrics.density
        for (line in 0 until textLayout.lineCount) {
            // The line's bottom in view coordinates, raised by the stroke width so the underline
            // stays inside that line's box.
            val y = (totalPaddingTop + textLayout.getLineBottom(line)).toFloat() - linePaint.strokeWidth
            val left = totalPaddingLeft + textLayout.getLineLeft(line)
            val right = totalPaddingLeft + textLayout.getLineRight(line)
            canvas.drawLine(left, y, right, y, linePaint)
        }
    }
}
