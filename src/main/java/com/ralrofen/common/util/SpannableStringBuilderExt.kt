package com.ralrofen.common.util

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.libs.BaseApplication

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

    /** [isNeedEndSpace] appends a space after the part (outside its spans). */
    fun addText(text: String, isNeedEndSpace: Boolean, method: (DslSpanBuilder.() -> Unit)? = null) {
        addText(text, method)
        if (isNeedEndSpace) result.append(" ")
    }

    /**
     * Appends all of [text] but styles only [start] until [end] of it (e.g. a link inside a
     * sentence); a range outside the text (indexOf gave -1) leaves the whole text plain.
     */
    fun addTextByIndex(text: String, start: Int, end: Int, isNeedEndSpace: Boolean, method: (DslSpanBuilder.() -> Unit)? = null) {
        if (start < 0 || start >= end || end > text.length) {
            addText(text, isNeedEndSpace)
            return
        }
        addText(text.substring(0, start))
        addText(text.substring(start, end), method)
        addText(text.substring(end), isNeedEndSpace)
    }

    fun addText(text: String, method: (DslSpanBuilder.() -> Unit)? = null) {
        val start = result.length
        result.append(text)
        val span = DslSpanBuilder()
        method?.let { span.it() }
        val end = result.length
        span.color?.let {
            result.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (span.style != Typeface.NORMAL) {
            result.setSpan(StyleSpan(span.style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        span.font?.let { font ->
            ResourcesCompat.getFont(BaseApplication.gContext, font)?.let { typeface ->
                result.setSpan(object : MetricAffectingSpan() {
                    override fun updateDrawState(tp: TextPaint) { tp.typeface = typeface }
                    override fun updateMeasureState(tp: TextPaint) { tp.typeface = typeface }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        span.click?.let {
            hasClick = true
            result.setSpan(
                MasonClickableSpan(span.color ?: Color.BLUE, onClick = it),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        span.updateDrawState?.let { look ->
            result.setSpan(object : android.text.style.CharacterStyle() {
                override fun updateDrawState(tp: TextPaint) = look(tp)
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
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

    /** The link's tap action (as [onClick]) and its own look of the text. */
    var clickableSpan: (() -> Unit)?
        get() = click
        set(value) { click = value }
    var updateDrawState: ((TextPaint) -> Unit)? = null
    /** The part's colour (as [setColor]). */
    var textColor: Int?
        get() = color
        set(value) { color = value }

    internal var style: Int = Typeface.NORMAL
    internal var font: Int? = null

    /** Colour, bold/italic and font of the part; [onClick] makes it a link. */
    fun config(
        @ColorInt color: Int,
        isBold: Boolean = false,
        isItalic: Boolean = false,
        @FontRes fontRes: Int? = null,
        // the same as fontRes
        @FontRes font: Int? = null,
        onClick: (() -> Unit)? = null
    ) {
        this.color = color
        style = (if (isBold) Typeface.BOLD else 0) or (if (isItalic) Typeface.ITALIC else 0)
        this.font = fontRes ?: font
        onClick?.let { click = it }
    }
}
