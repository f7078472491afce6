package com.ralrofen.common.util

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorInt

/**
 * Sets the text of this view from parts, each with its own colour and click action:
 * textView.buildSpannableString { addText("Forgot?") { setColor(c); onClick { ... } } }
 */
fun TextView.buildSpannableString(init: DslSpannableStringBuilder.() -> Unit) {
    val builder = DslSpannableStringBuilder()
    builder.init()
    if (builder.hasClick) {
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }
    text = builder.result
}

class DslSpannableStringBuilder {
    internal val result = SpannableStringBuilder()
    internal var hasClick = false

    fun addText(text: String, method: (DslSpanBuilder.() -> Unit)? = null) {
        val start = result.length
        result.append(text)
        val span = DslSpanBuilder()
        method?.let { span.it() }
        val end = result.length
        span.color?.let {
            result.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        span.click?.let {
            hasClick = true
            result.setSpan(
                MasonClickableSpan(span.color ?: Color.BLUE, onClick = it),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}

class DslSpanBuilder {
    internal var color: Int? = null
    internal var click: (() -> Unit)? = null

    fun setColor(@ColorInt color: Int) {
        this.color = color
    }

    fun onClick(action: () -> Unit) {
        click = action
    }
}
