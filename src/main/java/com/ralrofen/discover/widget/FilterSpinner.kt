/*
 * Lays out a horizontal row of three children: a text that fills the free width, an arrow, and a
 * progress bar that starts hidden. content reads and writes the text, and setContent and
 * getContent are plain accessors over it. setIsLoading swaps the arrow for the progress bar, and
 * setEnabled dims only the text.
 */
package com.ralrofen.discover.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrofen.libs.extend.dp2Px

/**
 * A filter row's value, shown like a drop-down: the chosen value's text and an arrow (a small
 * spinner instead while the options load). The row is tapped to choose.
 */
class FilterSpinner @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvContent = TextView(context).apply {
        setTextColor(Color.parseColor("#FF222222"))
        textSize = 15f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val tvArrow = TextView(context).apply {
        text = "\u25BE"
        setTextColor(Color.parseColor("#FF888888"))
        textSize = 15f
    }
    private val pbLoading = ProgressBar(context).apply { visibility = View.GONE }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        minimumHeight = 44.dp2Px()
        // Zero width with weight 1 gives the text whatever space is left. Long values are cut with
        // an ellipsis, so the arrow and the spinner stay visible.
        addView(tvContent, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(tvArrow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(pbLoading, LayoutParams(20.dp2Px(), 20.dp2Px()))
    }

    /** The shown value. */
    var content: String
        /**
         * The JVM names keep these accessors from clashing with the explicit getContent and
         * setContent below, which have the same signatures.
         */
        @JvmName("contentText") get() = tvContent.text.toString()
        @JvmName("updateContentText") set(value) {
            tvContent.text = value
        }

    fun setContent(content: String) {
        this.content = content
    }

    fun getContent(): String = content

    /** While loading, a spinner replaces the arrow. */
    fun setIsLoading(loading: Boolean) {
        pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
        tvArrow.visibility = if (loading) View.GONE else View.VISIBLE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // super.setEnabled does not pass the state on to the children, so the text is dimmed by
        // hand. The arrow keeps full alpha.
        tvContent.alpha = if (enabled) 1f else 0.5f
    }
}
