/*
 * Builds the row in code from left to right: the title, a hidden badge, a value that takes the
 * leftover width, then a fixed 20dp arrow. Only the title comes from XML, read once from
 * android:text. The value and the badge change later through setArrowTitle and showNew.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ralrofen.common.R

/**
 * A settings row: a title (android:text), an optional "new" badge, a value on the right
 * ([setArrowTitle]) and a right arrow. The whole row is the click target.
 */
class RightArrowItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val tvTitle = TextView(context)
    private val tvNew = TextView(context)
    private val tvArrowTitle = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        // Sizes are dp times the screen density, truncated: 52dp at density 2.75 gives 143 px.
        minimumHeight = (52 * density).toInt()
        setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        // Lets the row itself take the touch, so a tap anywhere on it counts as one click on the
        // row.
        isClickable = true
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        tvTitle.text = a.getText(0)
        a.recycle()
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_theme))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        addView(tvTitle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        tvNew.text = context.getString(R.string.label_new)
        tvNew.setTextColor(0xFFFFFFFF.toInt())
        tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        tvNew.setBackgroundResource(R.drawable.set2_bg_new)
        tvNew.setPadding((6 * density).toInt(), 0, (6 * density).toInt(), 0)
        // GONE rather than INVISIBLE, so the hidden badge takes no room and the value starts just
        // after the title.
        tvNew.visibility = View.GONE
        addView(tvNew, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = (8 * density).toInt()
        })

        tvArrowTitle.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        tvArrowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        tvArrowTitle.gravity = Gravity.END
        tvArrowTitle.maxLines = 1
        // With zero width and weight 1, the value gets all the width left after the title, the
        // badge and the arrow. END gravity keeps its text against the arrow, and the single line
        // stops long values from growing the row.
        addView(tvArrowTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = (8 * density).toInt()
        })
        addView(ImageView(context).apply { setImageResource(R.drawable.room2_ic_arrow_right) },
            LayoutParams((20 * density).toInt(), (20 * density).toInt()).apply { marginStart = (4 * density).toInt() })
    }

    /** The value shown at the right, before the arrow. */
    fun setArrowTitle(title: CharSequence?) {
        tvArrowTitle.text = title
    }

    /** Shows or hides the "new" badge after the title. */
    fun showNew(show: Boolean) {
        tvNew.visibility = if (show) View.VISIBLE else View.GONE
    }
}
