package com.ralrofen.common.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt

/**
 * A clickable text span in the given colour, optionally bold and underlined.
 */
class MasonClickableSpan(
    @ColorInt private val color: Int,
    private val isBold: Boolean = false,
    private val isUnderline: Boolean = false,
    private val onClick: () -> Unit = {},
    /** Another name for [onClick]. */
    private val clickCallback: (() -> Unit)? = null,
) : ClickableSpan() {

    /** [click] runs on a tap. */
    constructor(@ColorInt color: Int, isBold: Boolean, isUnderline: Boolean, click: () -> Unit) : this(color, isBold, isUnderline, onClick = click)

    /** The form with a font for the span's text; [action] runs on a click. */
    constructor(@ColorInt color: Int, isBold: Boolean, isUnderline: Boolean, @androidx.annotation.FontRes font: Int, action: () -> Unit) :
        this(color, isBold, isUnderline, action) {
        this.font = font
    }

    @androidx.annotation.FontRes
    private var font: Int = 0

    override fun onClick(widget: View) {
        onClick()
        clickCallback?.invoke()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = isUnderline
        ds.isFakeBoldText = isBold
        if (font != 0) androidx.core.content.res.ResourcesCompat.getFont(com.ralrofen.libs.BaseApplication.gContext, font)?.let { ds.typeface = it }
    }
}
