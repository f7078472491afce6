package com.ralrofen.common.badgeview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView

/**
 * A small count badge laid over a target view (at its top end corner, moved by the gravity
 * offset). A number of 0 hides it; numbers over 99 show "99+".
 */
class QBadgeView(context: Context) : AppCompatTextView(context) {

    private var offsetX = 0f
    private var offsetY = 0f
    private var number = 0

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        visibility = View.GONE
    }

    /** Adds the badge on top of [target] (inside its parent when target is no ViewGroup). */
    fun bindTarget(target: View): QBadgeView {
        (parent as? ViewGroup)?.removeView(this)
        val host = target as? ViewGroup ?: target.parent as? ViewGroup ?: return this
        host.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        applyOffset()
        return this
    }

    /** Offsets from the target's top start corner, in px or (dp = false -> px given) dp. */
    fun setGravityOffset(x: Float, y: Float, isDpValue: Boolean): QBadgeView {
        offsetX = if (isDpValue) dp(x) else x
        offsetY = if (isDpValue) dp(y) else y
        applyOffset()
        return this
    }

    fun setShowShadow(show: Boolean): QBadgeView {
        if (!show) setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        return this
    }

    fun setBadgeTextSize(size: Float, isSpValue: Boolean): QBadgeView {
        setTextSize(if (isSpValue) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_PX, size)
        return this
    }

    fun setBadgePadding(padding: Float, isDpValue: Boolean): QBadgeView {
        val p = (if (isDpValue) dp(padding) else padding).toInt()
        setPadding(p, 0, p, 0)
        return this
    }

    fun setBadgeBackground(drawable: Drawable?): QBadgeView {
        background = drawable
        return this
    }

    fun setBadgeTextColor(color: Int): QBadgeView {
        setTextColor(color)
        return this
    }

    fun setBadgeNumber(badgeNumber: Int): QBadgeView {
        number = badgeNumber
        text = if (badgeNumber > 99) "99+" else badgeNumber.toString()
        visibility = if (badgeNumber > 0) View.VISIBLE else View.GONE
        return this
    }

    fun getBadgeNumber(): Int = number

    /** The number shown; the property form of [getBadgeNumber] / [setBadgeNumber]. */
    var badgeNumber: Int
        @JvmName("badgeNumberValue") get() = number
        @JvmName("updateBadgeNumber") set(value) {
            setBadgeNumber(value)
        }

    /** Places the badge at this corner of the view it is bound into (when that view is a FrameLayout). */
    fun setBadgeGravity(gravity: Int): QBadgeView {
        (layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = gravity
            layoutParams = it
        }
        return this
    }

    /** [setBadgeTextSize] for a size from an Int dimension. */
    fun setBadgeTextSize(size: Int, isSpValue: Boolean): QBadgeView = setBadgeTextSize(size.toFloat(), isSpValue)

    /** [setBadgePadding] for a padding from an Int dimension. */
    fun setBadgePadding(padding: Int, isDpValue: Boolean): QBadgeView = setBadgePadding(padding.toFloat(), isDpValue)

    private fun applyOffset() {
        translationX = offsetX
        translationY = offsetY
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
