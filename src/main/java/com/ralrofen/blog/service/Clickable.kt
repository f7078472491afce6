package com.ralrofen.blog.service

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ralrofen.libs.extend.color

/** A link span in the theme's text colour, underlined, that runs [onClick] when tapped. */
class Clickable(private val context: Context, private val onClick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        onClick()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = context.color(com.ralrofen.common.R.color.text_theme)
        ds.isUnderlineText = true
    }
}
