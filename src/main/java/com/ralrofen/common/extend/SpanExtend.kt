/*
 * Adds an image at the end of a TextView's text, optionally tappable, by rebuilding the text as a
 * SpannableStringBuilder.
 */
package com.ralrofen.common.extend

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Puts drawable [res] after the text (sized to the text); tapping it runs [click].
 * show = false leaves the text alone.
 */
fun TextView.addEndImage(res: Int, click: (() -> Unit)? = null, isChangeDrawable: Boolean = false, show: Boolean = true) {
    if (!show) return
    val drawable = ContextCompat.getDrawable(context, res) ?: return
    val size = textSize.toInt()
    // With isChangeDrawable the height stays at the text size and the width keeps the image's
    // ratio: a 48×24 drawable at textSize 30 px becomes 60×30; otherwise a square of the text
    // size.
    drawable.setBounds(0, 0, if (isChangeDrawable && drawable.intrinsicHeight > 0) size * drawable.intrinsicWidth / drawable.intrinsicHeight else size, size)
    val builder = SpannableStringBuilder(text).append("  ")
    // Two spaces are appended and only the last one carries the image, so the first keeps it apart
    // from the text.
    val start = builder.length - 1
    builder.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (click != null) {
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = click()
            // Left empty so the span adds no link colour or underline.
            override fun updateDrawState(ds: TextPaint) {}
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // This movement method is what passes taps on the span to onClick.
        movementMethod = LinkMovementMethod.getInstance()
    }
    text = builder
}
