package com.ralrofen.common.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt

/** The look and tap action of one link in a text, set by [config]; [span] is the span to apply. */
class MasonSpanBuilder {
    @ColorInt
    private var color: Int = 0
    private var underline = true
    private var onClick: (() -> Unit)? = null

    fun config(@ColorInt color: Int, clickable: Boolean = false, underline: Boolean = true, onClick: (() -> Unit)? = null) {
        this.color = color
        this.underline = underline
        this.onClick = if (clickable) onClick else null
    }

    fun span(): ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick?.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = underline
        }
    }
}
