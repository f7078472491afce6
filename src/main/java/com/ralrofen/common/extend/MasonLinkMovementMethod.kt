package com.ralrofen.common.extend

import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * A touch listener for TextViews with ClickableSpans: a tap on a span runs it and is consumed;
 * touches elsewhere are left to the view (so the view's own click still works).
 */
class MasonLinkMovementMethod private constructor() : View.OnTouchListener {

    companion object {
        private val shared by lazy { MasonLinkMovementMethod() }

        @JvmStatic
        fun getInstance(): MasonLinkMovementMethod = shared
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val widget = v as? TextView ?: return false
        val text = widget.text as? Spannable ?: return false
        val layout = widget.layout ?: return false
        if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_DOWN) return false
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        val span = text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull() ?: return false
        if (event.action == MotionEvent.ACTION_UP) span.onClick(widget)
        return true
    }
}
