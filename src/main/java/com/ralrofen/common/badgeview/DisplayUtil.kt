/*
 * Converts dp to whole pixels, rounding by adding 0.5 before truncating.
 */
package com.ralrofen.common.badgeview

import android.content.Context

object DisplayUtil {
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
