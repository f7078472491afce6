package com.ralrofen.discover.widget

import android.graphics.Rect
import android.view.View
import com.ralrofen.common.guide.impl.DefaultGuideProvider
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.string

/**
 * Guide step on the discover tab title: tapping the selected title again scrolls the list back to
 * the top.
 */
class DiscoverBackToTopGuide(targetView: View?) : DefaultGuideProvider(
    targetView,
    DEFAULT_GUIDE_CONFIG.apply {
        textSizeSp = 15.dp
        supportAnimation = false
        targetViewPadding = 4.dp.toInt().let { Rect(it, it, it, it) }
        content = string(R.string.label_discover_back_to_top_tip)
        cornerDp = 4
        marginHorizontalDp = 13
        paddingHorizontalDp = 16
        paddingVerticalDp = 12
    }
) {
    override fun enable(): Boolean = targetView != null && super.enable()
}
