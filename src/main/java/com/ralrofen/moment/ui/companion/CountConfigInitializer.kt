/*
 * Sets a CountConfig to a range of 0 to 100. The counter always shows, the location tip does not,
 * and it has 8dp of top padding.
 */
package com.ralrofen.moment.ui.companion

import android.graphics.Rect
import com.ralrofen.common.util.CountConfig
import com.ralrofen.libs.extend.dp

object CountConfigInitializer : (CountConfig) -> Unit {
    override fun invoke(countConfig: CountConfig) {
        countConfig.apply {
            minCount = 0
            maxCount = 100
            isAlwaysShow = true
            isAlwaysShowLocationTip = false
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }
    }
}
