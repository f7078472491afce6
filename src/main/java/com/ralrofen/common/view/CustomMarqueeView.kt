package com.ralrofen.common.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * One line of text that scrolls sideways (marquee) while animating, e.g. a song name while it
 * plays.
 */
class CustomMarqueeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        isSelected = false
    }

    fun setText(text: String) {
        super.setText(text)
    }

    /** Starts scrolling; fromStart puts the text back at its start first. */
    fun startAnim(fromStart: Boolean = false) {
        if (fromStart) isSelected = false
        isSelected = true
    }

    fun stopAnim() {
        isSelected = false
    }
}
