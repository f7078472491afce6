/*
 * A guide step that shows a BlogsMoreActionView, passes it the hashtag id, and moves the guide on
 * when that view hides itself. It keeps the view's add button so it can reposition that button
 * whenever the target's bounds change.
 */
package com.ralrofen.blog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.libs.utils.ScreenUtil

class BlogsMoreActionProvider(target: View, private val hashTagId: String = "") : GuideProvider(target) {

    private var btnAdd: ImageView? = null

    override fun onCreateView(group: ViewGroup): View {
        return BlogsMoreActionView(group.context)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        (view as BlogsMoreActionView).apply {
            setHashTagId(hashTagId)
            setHideCallBack {
                callNextStep()
            }
            show()
        }
        // btnAdd stays null until the view is created, so bounds changes before then are skipped.
        btnAdd = view.findViewById(R.id.addBaseIv)
    }

    override fun enable() = true

    /**
     * Guide bounds are ignored; only the target's bounds affect layout.
     */
    override fun onGuideBoundsChanged(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) {
    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        btnAdd?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            // The bottom margin is the distance from the target's bottom to the screen bottom. For
            // example, a 2000 px screen with bottom 1800 gives 200.
            params.setMargins(0, 0, 0, ScreenUtil.getScreenHeight() - bottom)
            it.layoutParams = params
        }
    }

}
