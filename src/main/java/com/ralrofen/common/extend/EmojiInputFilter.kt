/*
 * Filters typed or pasted text one code point at a time, keeping every code point that isEmoji
 * does not match and returning them in their original order.
 */
package com.ralrofen.common.extend

import android.text.InputFilter
import android.text.Spanned

/**
 * Drops emoji (and other symbol characters outside the basic plane) from typed or pasted text.
 */
class EmojiInputFilter : InputFilter {

    override fun filter(
        source: CharSequence, start: Int, end: Int,
        dest: Spanned, dstart: Int, dend: Int
    ): CharSequence? {
        val kept = StringBuilder()
        var i = start
        var changed = false
        while (i < end) {
            // The whole code point is read, so a surrogate pair (2 chars) is kept or dropped as
            // one unit, and i then moves on by its char count.
            val codePoint = Character.codePointAt(source, i)
            val count = Character.charCount(codePoint)
            if (isEmoji(codePoint)) {
                changed = true
            } else {
                kept.append(source, i, i + count)
            }
            i += count
        }
        // Null tells the field to take the source unchanged, so a new string is built only when
        // something was dropped.
        return if (changed) kept.toString() else null
    }

    private fun isEmoji(codePoint: Int): Boolean =
        (codePoint >= 0x1F000 && !Character.isLetterOrDigit(codePoint)) ||
            codePoint in 0x2600..0x27BF ||
            codePoint in 0x2B00..0x2BFF ||
            codePoint in 0xFE00..0xFE0F ||
            codePoint == 0x200D ||
            codePoint == 0x20E3
}
