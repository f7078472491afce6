package com.ralrofen.common.widget.font

import android.content.Context

/** Unit conversions for text sizes. */
object DensityUtils {
    /** [px] pixels in sp on [context]'s screen. */
    fun px2sp(context: Context, px: Int): Float = px / context.resources.displayMetrics.scaledDensity
}
