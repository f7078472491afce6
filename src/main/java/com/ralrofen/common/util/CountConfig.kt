/*
 * Holds mutable settings for a count display, with defaults: a range of 10 to 200, 12f white text
 * and 16dp side padding.
 */
package com.ralrofen.common.util

import android.graphics.Color
import android.graphics.Rect
import com.ralrofen.libs.extend.dp

/**
 * Because this is a data class, copy() can derive variants from these defaults.
 */
data class CountConfig(
    var minCount: Int = 10,
    var maxCount: Int = 200,
    var textSize: Float = 12f,
    var textColor: Int = Color.WHITE,
    var isAlwaysShow: Boolean = false,
    var isAlwaysShowLocationTip: Boolean = false,
    var isFilterEmoji: Boolean = true,
    var padding: Rect = Rect(16.dp.toInt(), 8.dp.toInt(), 16.dp.toInt(), 0),
    var isStartHidden: Boolean = false,
    var ignoreConstraints: Boolean = false,
    var maxCountOffset: Int = 0
)
