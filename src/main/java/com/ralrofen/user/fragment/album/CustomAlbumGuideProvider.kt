/*
 * Shows one guide step that dims the screen around a target view and places a bubble with an
 * upward arrow beneath that target. onCreateView builds the translucent black ClipOutDrawable and
 * sets it as the background of the inflated layout. onViewCreated points the bubble's arrow at the
 * target and makes any tap advance the guide. onTargetBoundsChange then cuts the hole and moves
 * the bubble. Both fields stay null until the create callbacks set them, so the ?. calls ignore
 * bounds changes that arrive earlier.
 */
package com.ralrofen.user.fragment.album

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.guide.impl.ClipOutDrawable
import com.ralrofen.common.guide.utils.changeAlpha
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class CustomAlbumGuideProvider(targetView: View) : GuideProvider(targetView) {
    private var bubbleLinearLayout: BubbleLinearLayout? = null
    private var clipOutDrawable: ClipOutDrawable? = null
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        this.bubbleLinearLayout = view.findViewById(R.id.bubble_layout_custom_album)
        val tvTip: TextView = view.findViewById(R.id.tv_custom_album_tip)
        val btGot: TextView = view.findViewById(R.id.tv_custom_album_got)
        bubbleLinearLayout?.apply {
            setArrowDirection(BubbleStyle.ArrowDirection.Up)
            setArrowTo(targetView)
        }
        tvTip.keepOriginTextSize(14f)
        btGot.keepOriginTextSize(14f)
        // A tap anywhere on the guide view, not only on the button, moves on to the next step.
        view.click {
            callNextStep()
        }
    }

    override fun onCreateView(group: ViewGroup): View {
        clipOutDrawable = ClipOutDrawable().apply {
            // Color of the dim layer drawn everywhere except the clipped-out target area.
            setColor(Color.BLACK.changeAlpha(170))
            setCorner(4.dp)
        }
        return UIHelper.inflate(group.context, R.layout.layout_custom_album_guide).apply {
            background = clipOutDrawable
        }
    }

    override fun enable(): Boolean {
        return true
    }

    override fun onTargetBoundsChange(targetLeft: Int, targetTop: Int, targetRight: Int, targetBottom: Int) {
        // Pads the hole on every side. For example, with a padding of 8px, target bounds of
        // 100..200 become 92..208.
        val shadow = 4.dp2Px()
        clipOutDrawable?.changeTargetBounds(
            targetLeft - shadow,
            targetTop - shadow,
            targetRight + shadow,
            targetBottom + shadow
        )
        bubbleLinearLayout?.apply {
            val params = layoutParams as ConstraintLayout.LayoutParams
            // The top margin is the target's bottom edge plus 8dp, so the bubble sits just below
            // the target. The cast throws if the bubble's parent is not a ConstraintLayout.
            params.setMargins(0, targetBottom + 8.dp2Px(), 0, 0)
            // Reassigning layoutParams requests a new layout, so the margin takes effect.
            layoutParams = params
        }
    }

    override fun onGuideBoundsChanged(
        parentWidth: Int,
        parentHeight: Int,
        targetLeft: Int,
        targetTop: Int,
        targetRight: Int,
        targetBottom: Int
    ) {}
}
