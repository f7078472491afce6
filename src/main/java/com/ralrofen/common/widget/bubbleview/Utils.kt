package com.ralrofen.common.widget.bubbleview

import android.content.res.Resources

/**
 * Size helpers for the bubble views.
 */
object Utils {
    /** [dp] density-independent pixels in pixels of this screen, rounded. */
    fun dp2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
