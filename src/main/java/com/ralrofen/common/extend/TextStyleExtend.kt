package com.ralrofen.common.extend

import android.graphics.Paint
import android.widget.TextView

/** Draws the text underlined, as a link. */
fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
}

/** Draws the text plain again: no underline, no strike-through. */
fun TextView.normalStyle() {
    paintFlags = paintFlags and (Paint.UNDERLINE_TEXT_FLAG or Paint.STRIKE_THRU_TEXT_FLAG).inv()
}
