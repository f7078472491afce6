package com.ralrofen.libs.toolbar

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.libs.R

/**
 * Title bar with three slots: items added with [left] line up from the start edge, items added
 * with [right] from the end edge, and [center] items sit in the middle of the bar.
 *
 * Rect paddings given to the slot methods are in dp.
 */
class ToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    private val rightContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }

    /** The middle slot; [center] adds its views here. */
    val mCenterContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    /** Whether the middle slot spans the room between the side slots. */
    private var centerFillWidth = false

    private var barHeight = resources.getDimensionPixelSize(R.dimen.default_toolbar_top_height)

    init {
        addView(leftContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(mCenterContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(rightContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()

    private fun ImageView.applyPadding(padding: Rect?, default: Rect) {
        val p = padding ?: default
        setPadding(dp(p.left), dp(p.top), dp(p.right), dp(p.bottom))
    }

    private fun iconView(@DrawableRes icon: Int, padding: Rect?): ImageView = ImageView(context).apply {
        setImageResource(icon)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        adjustViewBounds = true
        applyPadding(padding, Rect(16, 12, 16, 12))
    }

    /** Adds an icon at the start edge, usually the back arrow. */
    fun left(@DrawableRes icon: Int, padding: Rect? = null): ImageView {
        val view = iconView(icon, padding)
        leftContainer.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return view
    }

    /** Adds a custom view at the start edge; it gets the whole width of the bar. */
    fun left(view: View): View {
        (leftContainer.layoutParams as LayoutParams).width = LayoutParams.MATCH_PARENT
        leftContainer.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return view
    }

    /**
     * Adds a title in the middle of the bar.
     *
     * @param showVerify shows a verified mark after the title
     */
    fun center(
        text: String,
        @ColorRes textColor: Int = R.color.text_theme,
        maxLines: Int = 1,
        textSize: Float = 17f,
        bold: Boolean = true,
        gravity: Int = Gravity.CENTER,
        showVerify: Boolean = false
    ): TextView {
        val view = TextView(context).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, textColor))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
            this.gravity = gravity or Gravity.CENTER_VERTICAL
            typeface = ResourcesCompat.getFont(context, if (bold) R.font.mm_hind_semi_bold else R.font.mm_hind_medium)
            if (showVerify) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.libs_toolbar_verify_mark, 0)
                compoundDrawablePadding = dp(6)
            }
        }
        mCenterContainer.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return view
    }

    /**
     * Inflates [layoutId] into the middle of the bar. With [fillWidth] the layout spans the room
     * left between the side slots instead of being centred at its own width.
     */
    fun center(@LayoutRes layoutId: Int, fillWidth: Boolean): View {
        centerFillWidth = fillWidth
        val view = LayoutInflater.from(context).inflate(layoutId, mCenterContainer, false)
        val params = LinearLayout.LayoutParams(
            if (fillWidth) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        if (fillWidth) params.weight = 1f
        mCenterContainer.addView(view, params)
        return view
    }

    /** Adds a text button at the end edge. */
    fun right(
        text: String,
        @ColorRes textColor: Int = R.color.text_theme,
        padding: Rect? = null,
        @FontRes font: Int = R.font.mm_hind_semi_bold
    ): TextView {
        val p = padding ?: Rect(16, 0, 16, 0)
        val view = TextView(context).apply {
            this.text = text
            if (textColor != 0) setTextColor(ContextCompat.getColor(context, textColor))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
            maxLines = 1
            typeface = ResourcesCompat.getFont(context, font)
            setPadding(dp(p.left), dp(p.top), dp(p.right), dp(p.bottom))
        }
        rightContainer.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return view
    }

    /** Adds an icon button at the end edge. */
    fun right(@DrawableRes icon: Int, padding: Rect? = null): ImageView {
        val view = iconView(icon, padding)
        rightContainer.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return view
    }

    /** Adds a custom view at the end edge. */
    fun right(view: View): View {
        val params = view.layoutParams?.let { LinearLayout.LayoutParams(it.width, it.height) }
            ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        (view.parent as? ViewGroup)?.removeView(view)
        rightContainer.addView(view, params)
        return view
    }

    /** Sets the bar's background from a drawable resource. */
    fun setBackground(@DrawableRes resId: Int) {
        setBackgroundResource(resId)
    }

    /** Sets the bar's height in pixels. */
    fun setDefaultHeight(height: Int) {
        barHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpec = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val sideSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
        leftContainer.measure(
            if ((leftContainer.layoutParams as LayoutParams).width == LayoutParams.MATCH_PARENT)
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) else sideSpec,
            heightSpec
        )
        rightContainer.measure(sideSpec, heightSpec)
        // The middle slot keeps clear of the wider side slot on both sides, so it stays centred.
        val side = maxOf(
            if (leftContainer.visibility == View.GONE || leftContainer.childCount == 0) 0 else leftContainer.measuredWidth,
            if (rightContainer.visibility == View.GONE || rightContainer.childCount == 0) 0 else rightContainer.measuredWidth
        ).coerceAtMost(width / 2)
        val centerParams = mCenterContainer.layoutParams as LayoutParams
        centerParams.leftMargin = side
        centerParams.rightMargin = side
        centerParams.width = if (centerFillWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
