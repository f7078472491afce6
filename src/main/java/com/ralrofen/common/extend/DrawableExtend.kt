package com.ralrofen.common.extend

import android.widget.TextView
import androidx.annotation.DrawableRes

/** Puts [res] at the start of this text, keeping its other compound drawables. */
fun TextView.setStartDrawable(@DrawableRes res: Int) {
    val drawables = compoundDrawablesRelative
    setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)
    setCompoundDrawablesRelativeWithIntrinsicBounds(compoundDrawablesRelative[0], drawables[1], drawables[2], drawables[3])
}
