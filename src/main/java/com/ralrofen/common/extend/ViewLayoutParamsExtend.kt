package com.ralrofen.common.extend

import android.view.View
import android.view.ViewGroup

/** Sets the start margin (the others to [top], [end], [bottom]) when the view has margin params. */
fun View.margin(start: Int = 0, top: Int = 0, end: Int = 0, bottom: Int = 0) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setMargins(start, top, end, bottom)
        it.marginStart = start
        it.marginEnd = end
        layoutParams = it
    }
}

/** Sets the layout width in pixels. */
fun View.setLPWidth(width: Int) {
    layoutParams = (layoutParams ?: ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)).also { it.width = width }
}
