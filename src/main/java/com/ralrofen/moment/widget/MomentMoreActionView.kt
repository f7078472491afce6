/*
 * Draws a floating add button over a dimmed background; tapping it rotates the icon and slides out
 * a panel with two options. isShow records whether the panel is open. Showing sets isShow at once,
 * while hiding clears it only in onAnimationEnd, which then hides the background and calls
 * hideCallBack. Each option tap reports its index through clickAction before starting the hide
 * animation.
 */
package com.ralrofen.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class MomentMoreActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), Animation.AnimationListener {
    /**
     * This becomes true as soon as the show animation starts, but turns false only after the hide
     * animation ends.
     */
    private var isShow = false
    private val bgView: View by bind(R.id.bgView)
    private val addMomentView: LinearLayout by bind(R.id.addMomentViewBtn)
    private val addPollView: LinearLayout by bind(R.id.addPollView)
    private val addPollDot: TextView by bind(R.id.tvPollDot)
    private val addBaseIv: ImageView by bind(R.id.addBaseIv)
    private val containerView: LinearLayout by bind(R.id.containerView)

    init {
        inflate(context, R.layout.layout_moment_add_more_view, this)
        bindView()
    }

    private fun bindView() {
        // Tapping the add button toggles between the two animations, based on isShow.
        addBaseIv.click {
            if (!isShow) {
                doRotationAndShowButton()
            } else {
                doRotationAndHideButton()
            }
        }
        // Tapping the dimmed background closes the panel the same way as a second tap on the add
        // button.
        bgView.click {
            doRotationAndHideButton()
        }

        // Index 0 is reported for the moment option and index 1 for the poll option.
        addMomentView.click {
            clickAction?.invoke(0)
            doRotationAndHideButton()
        }
        addPollView.click {
            clickAction?.invoke(1)
            doRotationAndHideButton()
        }
    }

    /**
     * Both callbacks are nullable and are set by the owner after construction; a null callback is
     * skipped.
     */
    var clickAction: ((Int)->Unit)? = null
    var hideCallBack: (()->Unit)? = null
    fun show() {
        doRotationAndShowButton()
    }

    /**
     * The icon always rotates to 45 degrees, but the panel animates in only when it is not already
     * open.
     */
    private fun doRotationAndShowButton() {
        bgView.visible()
        val animation = getRotateAnimation(0f, 45f)
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(animation)
        animationSet.duration = 300
        // fillAfter keeps the icon at its final angle after the animation ends, rather than
        // snapping back to 0 degrees.
        animationSet.fillAfter = true
        addBaseIv.startAnimation(animationSet)
        if (!isShow) {
            containerView.visibility = VISIBLE
            val animation2 = AnimationSet(true)
            // The panel starts below its resting spot by half its height minus 20 px; for a height
            // of 400 it starts 180 px down.
            val transAnimation = TranslateAnimation(
                0f, 0f, containerView.height.toFloat() / 2 - 20f, 0f
            )
            val alphaAnimation = AlphaAnimation(0f, 1f)
            // The fade-in finishes after 150 ms, halfway through the 300 ms slide.
            alphaAnimation.duration = 150
            transAnimation.duration = 300
            animation2.addAnimation(transAnimation)
            animation2.addAnimation(alphaAnimation)
            containerView.startAnimation(animation2)
            isShow = true
        }
    }

    /**
     * The icon rotates back to 0 degrees in every case, but the panel animation, and so the end
     * listener, runs only if isShow is true.
     */
    private fun doRotationAndHideButton() {
        val animation = getRotateAnimation(45f, 0f)
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(animation)
        animationSet.duration = 300
        animationSet.fillAfter = true
        addBaseIv.startAnimation(animationSet)
        if (isShow) {
            val animation2 = AnimationSet(true)
            val transAnimation = TranslateAnimation(
                0f, 0f, 0f, containerView.height.toFloat()
            )
            transAnimation.duration = 300
            val alphaAnimation = AlphaAnimation(1f, 0f)
            alphaAnimation.duration = 150
            animation2.addAnimation(transAnimation)
            animation2.addAnimation(alphaAnimation)
            // Only this animation has a listener, so onAnimationEnd always marks the end of a
            // hide.
            animation2.setAnimationListener(this)
            containerView.startAnimation(animation2)
        }
    }

    private fun getRotateAnimation(fromDegrees: Float, toDegrees: Float): Animation {
        // Pivots of 0.5 RELATIVE_TO_SELF rotate the icon about its own center.
        return RotateAnimation(
            fromDegrees,
            toDegrees,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
    }

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // isShow is reset here instead of in doRotationAndHideButton, so a tap during the hide
        // still sees the panel as open.
        isShow = false
        bgView.gone()
        hideCallBack?.invoke()
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
