/*
 * A guide step that inflates a tip bubble, points its arrow at the target view given to the
 * constructor, and moves to the next step when the guide view is tapped. onViewCreated stores the
 * bubble, and onTargetBoundsChange later reads it to keep the bubble just above the target. Before
 * onViewCreated runs, bounds changes do nothing.
 */
package com.ralrofen.moment.tiktok_video

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class TiktokAddVideoGuide(private val mView: View) : GuideProvider(mView) {
    private var bubbleView: BubbleLinearLayout? = null
    override fun enable(): Boolean = true
    override fun onCreateView(group: ViewGroup): View {
        return UIHelper.inflate(group.context, R.layout.layout_tiktok_add_guide)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bubbleView = view.findViewById(R.id.add_video_tips)
        val tvAddGuideTip = view.findViewById<TextView>(R.id.tv_add_guide_tip)
        bubbleView?.setArrowTo(mView)
        tvAddGuideTip.keepOriginTextSize(15f)
        view.click {
            callNextStep()
        }
    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        val bubbleView = bubbleView ?: return
        // Posted so the bubble's measured height is ready; e.g. a target top of 800 and a height
        // of 120 put the bubble's y at 680, its bottom edge on the target's top.
        bubbleView.post {
            bubbleView.y = (top - bubbleView.height).toFloat()
        }
    }

    override fun onGuideBoundsChanged(
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
    }
}
