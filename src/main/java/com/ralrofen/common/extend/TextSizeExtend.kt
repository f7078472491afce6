package com.ralrofen.common.extend

import android.util.TypedValue
import android.widget.TextView

/** Sets the text size in dp, so the system font scale does not enlarge it. */
fun TextView.keepOriginTextSize(textSize: Float) {
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
}

@JvmName("keepOriginTextSizeOf")
fun keepOriginTextSize(textView: TextView, textSize: Float) = textView.keepOriginTextSize(textSize)
