package com.ralrofen.common.guide.utils

import android.graphics.Color

/** [color] with its alpha replaced by [alpha] (0..255), e.g. changeAlpha(Color.BLACK, 170). */
fun changeAlpha(color: Int, alpha: Int): Int =
    Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

/** This colour with its alpha replaced by [alpha] (0..255). */
@JvmName("withAlpha")
fun Int.changeAlpha(alpha: Int): Int = changeAlpha(this, alpha)
