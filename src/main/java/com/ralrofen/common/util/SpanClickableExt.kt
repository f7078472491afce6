/*
 * Appends text with a tap action to the builder and hands back the same builder, so calls chain.
 */
package com.ralrofen.common.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Appends text that runs onClick when tapped (the TextView needs LinkMovementMethod).
 */
fun SpannableStringBuilder.clickable(
    text: String,
    underline: Boolean = true,
    onClick: () -> Unit
): SpannableStringBuilder {
    // Taken before append, so the span covers only the new text.
    val start = length
    append(text)
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Set after super so it overrides the default underline; super's link colour stays.
            ds.isUnderlineText = underline
        }
    }, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}
