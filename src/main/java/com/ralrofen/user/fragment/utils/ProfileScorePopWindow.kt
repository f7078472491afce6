/*
 * Shows a bubble popup with the given tip text, arrow pointing down at the anchor view. Once the
 * bubble has been laid out, it shrinks the bubble's height if the bubble is taller than the space
 * left below the anchor. The host window's alpha is set to 1 right after showing and again on
 * dismiss, before the caller's onDismiss runs.
 */
package com.ralrofen.user.fragment.utils

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

fun showProfileScorePopWindow(activity: Activity, anchor: View, onDismiss: (() -> Unit)? = null,bubbleTitleTips : String = ""){
    val bubbleView = UIHelper.inflate(activity, R.layout.layout_profile_score_bubble)
    val bubbleTips: BubbleLinearLayout = bubbleView.findViewById(R.id.profile_score_tip)
    val tvTips : TextView = bubbleView.findViewById(R.id.tv_score_bubble_tips)
    tvTips.text = bubbleTitleTips
    val bubble = BubblePopupWindow(bubbleView, bubbleTips)
    bubble.isFocusable = false
    bubble.isOutsideTouchable = true
    bubble.setOnDismissListener {
        activity.window.attributes = activity.window.attributes.apply { alpha = 1f }
        onDismiss?.invoke()
    }
    bubble.setPadding(dp2Px(16))
    bubble.showArrowTo(anchor, BubbleStyle.ArrowDirection.Down, 8)
    val wlp: WindowManager.LayoutParams = activity.window.attributes
    wlp.alpha = 1f
    activity.window.attributes = wlp
    // Shrink the bubble when it does not fit between the anchor and the bottom of the screen
    bubbleTips.post {
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val screenH = ScreenUtils.getScreenHeight()
        val navigationBarH = ScreenUtil.getNavigationBarRealHeight(activity)
        val targetY = location[1] + dp2Px(50) + navigationBarH
        val bubbleH = bubbleTips.height
        val space = screenH - targetY
        if (space < bubbleH) {
            bubbleTips.layoutParams.height = space - dp2Px(8)
            bubbleTips.requestLayout()
        }
    }

}
