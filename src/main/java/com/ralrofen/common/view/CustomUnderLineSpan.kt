package com.ralrofen.common.view

import android.text.TextPaint
import android.text.style.UnderlineSpan

/** Underlines its text in the text's own colour. */
class CustomUnderLineSpan : UnderlineSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }
}
