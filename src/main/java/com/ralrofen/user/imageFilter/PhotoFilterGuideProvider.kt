/*
 * Supplies one guide step that darkens the screen, leaves a cut-out around the target view and
 * shows a tip bubble above it. onCreateView builds the dimming drawable and the tip and keeps
 * references to both. This lets onTargetBoundsChange move the cut-out and reposition the tip.
 * Tapping anywhere on the overlay advances to the next step.
 */
package com.ralrofen.user.imageFilter

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.guide.impl.ClipOutDrawable
import com.ralrofen.common.guide.utils.changeAlpha
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class PhotoFilterGuideProvider(targetView: View) : GuideProvider(targetView) {

    private var clipOutDrawable: ClipOutDrawable? = null
    private var tvMsg: TextView? = null

    /**
     * The tip's y is set inside a post so that its measured height is known. For example, top 900
     * and height 120 give y 764, which is 16 px above the target.
     */
    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        clipOutDrawable?.changeTargetBounds(left, top, right, bottom)
        // Place the tip just above the highlighted target
        tvMsg?.post {
            tvMsg?.let {
                it.y = (top - it.height - 16).toFloat()
            }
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

    override fun onCreateView(group: ViewGroup): View {
        clipOutDrawable = ClipOutDrawable().apply {
            setColor(changeAlpha(Color.BLACK, 170))
        }
        val tip = TextView(group.context).apply {
            setLineSpacing(0f, 1f)
            typeface = ResourcesCompat.getFont(group.context, com.ralrofen.libs.R.font.mm_hind_medium)
            textSize = 14F
            layoutParams = FrameLayout.LayoutParams(-1, -2).apply {
                marginStart = dp2Px(60)
                marginEnd = dp2Px(60)
            }
            setBackgroundResource(com.ralrofen.common.R.drawable.ic_photo_filter_guide)
            // Left and right padding are in dp, while top and bottom padding are in raw pixels.
            setPadding(dp2Px(16), 20, dp2Px(16), 40)
            gravity = Gravity.CENTER
        }
        tvMsg = tip
        tvMsg?.text = R.string.label_photo_filter_tips.string()
        // The overlay fills its parent and the tip is its only child, so with no gravity set, the
        // tip sits at the top until onTargetBoundsChange repositions it.
        return FrameLayout(group.context).apply {
            layoutParams = ViewGroup.LayoutParams(-1, -1)
            background = clipOutDrawable
            addView(tvMsg)
        }
    }

    override fun enable(): Boolean {
        return true
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.click {
            callNextStep()
        }
    }

    companion object {
        const val PHOTO_FILTER_GUIDE_DONE = "photoFilterGuideIsDone"
    }
}
