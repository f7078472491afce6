package com.ralrofen.common.guide.impl

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.guide.utils.changeAlpha
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px

/**
 * The plain guide step: dims the screen except a hole around the target (grown by
 * [GuideConfig.targetViewPadding]) and shows [GuideConfig.content] in a bubble below the target,
 * or above it when there is no room below. A tap anywhere ends the step.
 */
open class DefaultGuideProvider(targetView: View?, private val config: GuideConfig) : GuideProvider(targetView) {

    /**
     * How a [DefaultGuideProvider] looks. [textSizeSp] is the text size in pixels as callers pass
     * it (e.g. 15.dp); the *Dp values are in dp.
     */
    data class GuideConfig(
        var clipIsOval: Boolean = false,
        var textSizeSp: Float = 14.dp,
        var supportAnimation: Boolean = true,
        var targetViewPadding: Rect = Rect(),
        var content: String = "",
        var cornerDp: Int = 8,
        var marginHorizontalDp: Int = 16,
        var paddingHorizontalDp: Int = 16,
        var paddingVerticalDp: Int = 12,
    )

    private var clipOutDrawable: ClipOutDrawable? = null
    private var tvContent: TextView? = null
    private var groupHeight = 0

    override fun enable(): Boolean = config.content.isNotEmpty()

    override fun onCreateView(group: ViewGroup): View {
        clipOutDrawable = ClipOutDrawable().apply {
            setColor(Color.BLACK.changeAlpha(170))
            setCorner(config.cornerDp.dp)
            setClipIsOval(config.clipIsOval)
        }
        val tip = TextView(group.context).apply {
            text = config.content
            setTextColor(Color.parseColor("#1B1B1B"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, config.textSizeSp)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = config.cornerDp.dp
            }
            setPadding(
                config.paddingHorizontalDp.dp2Px(), config.paddingVerticalDp.dp2Px(),
                config.paddingHorizontalDp.dp2Px(), config.paddingVerticalDp.dp2Px()
            )
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = config.marginHorizontalDp.dp2Px()
                marginEnd = config.marginHorizontalDp.dp2Px()
            }
        }
        tvContent = tip
        return FrameLayout(group.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            background = clipOutDrawable
            addView(tip)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        if (config.supportAnimation) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(250).start()
        }
        view.click {
            callNextStep()
        }
    }

    override fun onGuideBoundsChanged(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) {
        groupHeight = height
    }

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {
        val pad = config.targetViewPadding
        val holeTop = top - pad.top
        val holeBottom = bottom + pad.bottom
        clipOutDrawable?.changeTargetBounds(left - pad.left, holeTop, right + pad.right, holeBottom)
        val tip = tvContent ?: return
        tip.post {
            val gap = 8.dp2Px()
            val parentHeight = (tip.parent as? View)?.height ?: groupHeight
            // Below the hole when it fits, otherwise above it.
            tip.y = if (holeBottom + gap + tip.height <= parentHeight || holeTop - gap - tip.height < 0) {
                (holeBottom + gap).toFloat()
            } else {
                (holeTop - gap - tip.height).toFloat()
            }
            // Keeps the bubble under the target horizontally, inside the side margins.
            val margin = config.marginHorizontalDp.dp2Px()
            val parentWidth = (tip.parent as? View)?.width ?: 0
            val center = (left + right) / 2f
            val maxX = (parentWidth - margin - tip.width).toFloat().coerceAtLeast(margin.toFloat())
            tip.x = (center - tip.width / 2f).coerceIn(margin.toFloat(), maxX)
        }
    }

    companion object {
        /** A fresh default config for each caller, so changing it never changes another guide. */
        @JvmStatic
        val DEFAULT_GUIDE_CONFIG: GuideConfig
            get() = GuideConfig()

        @JvmStatic
        fun create(targetView: View?, config: GuideConfig = DEFAULT_GUIDE_CONFIG): DefaultGuideProvider =
            DefaultGuideProvider(targetView, config)
    }
}
