/*
 * A guide step with no target view: it inflates the swipe tip layout and moves to the next step on
 * any tap of it.
 */
package com.ralrofen.moment.tiktok_video

import android.view.View
import android.view.ViewGroup
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class TiktokSwipeGuide : GuideProvider(null) {
    override fun enable(): Boolean = true
    override fun onCreateView(group: ViewGroup): View {
        return UIHelper.inflate(group.context, R.layout.layout_tiktok_swipe_guide)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.click {
            callNextStep()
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

    /**
     * Nothing to follow, since the provider is built with a null target; guide bounds changes are
     * ignored too.
     */
    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
    }
}
