package com.ralrofen.common.extend

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps only what a name can hold: letters, digits, spaces and the marks _ . - ' (typed or
 * pasted text loses every other character).
 */
class NameInputFilter : InputFilter {

    override fun filter(
        source: CharSequence, start: Int, end: Int,
        dest: Spanned, dstart: Int, dend: Int
    ): CharSequence? {
        val kept = StringBuilder()
        var changed = false
        for (i in start until end) {
            val c = source[i]
            if (c.isLetterOrDigit() || c == ' ' || c == '_' || c == '.' || c == '-' || c == '\'') {
                kept.append(c)
            } else {
                changed = true
            }
        }
        return if (changed) kept.toString() else null
    }
}
