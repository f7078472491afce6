/*
 * Shows MomentMoreActionView as a guide step over a target view. It passes option taps to
 * clickAction and calls callNextStep once the view has finished its hide animation. While the step
 * is shown, the add button's bottom margin follows the target's bottom edge.
 */
package com.ralrofen.moment.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.moment.R

class MomentMoreActionProvider(target: View,private val clickAction: (Int)->Unit) : GuideProvider(target) {
    private var btnAdd: ImageView? = null
    override fun onCreateView(group: ViewGroup): View {
        return MomentMoreActionView(group.context)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val moreView = view as MomentMoreActionView
        // The step advances only when the view reports that its hide animation has ended, not at
        // the moment of the tap.
        moreView.hideCallBack = {
            callNextStep()
        }
        moreView.clickAction = clickAction
        moreView.show()

        // btnAdd stays null until this runs, so any earlier bounds change leaves the button where
        // it is.
        btnAdd = view.findViewById(R.id.addBaseIv)
    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        btnAdd?.let {
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            // With screenHeight 2000 and bottom 1800, the bottom margin is 200, the distance from
            // the target's bottom edge to the bottom of the screen.
            layoutParams.setMargins(0, 0, 0, ScreenUtil.screenHeight - bottom)
            it.layoutParams = layoutParams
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

    override fun enable(): Boolean = true
}
