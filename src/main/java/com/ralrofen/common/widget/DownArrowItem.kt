package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.R

/**
 * A form row: a title (android:text) over a box showing the chosen value and a down arrow. The box
 * ([getLLContentView]) is what callers make clickable to open a chooser.
 */
class DownArrowItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val tvTitle = TextView(context)
    private val tvValue = TextView(context)
    private val llContent = LinearLayout(context)

    /** The value box (value text + arrow). */
    val llContentView: LinearLayout
        @JvmName("contentView") get() = llContent

    /** The chosen value's text. */
    var arrowTitle: String
        get() = tvValue.text?.toString() ?: ""
        @JvmName("updateArrowTitle") set(value) {
            tvValue.text = value
        }

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        tvTitle.text = a.getText(0)
        a.recycle()
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        addView(tvTitle, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        llContent.id = R.id.ll_content
        llContent.orientation = HORIZONTAL
        llContent.gravity = Gravity.CENTER_VERTICAL
        llContent.setBackgroundResource(R.drawable.ind2_bg_down_arrow_item)
        llContent.setPadding((12 * density).toInt(), 0, (12 * density).toInt(), 0)
        llContent.minimumHeight = (44 * density).toInt()
        tvValue.setTextColor(ContextCompat.getColor(context, R.color.text_theme))
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvValue.maxLines = 2
        llContent.addView(tvValue, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        llContent.addView(ImageView(context).apply { setImageResource(R.drawable.ind2_ic_down_arrow) })
        addView(llContent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = (8 * density).toInt()
        })
    }

    /** Shows [text] as the chosen value. */
    fun setArrowTitle(text: String?) {
        arrowTitle = text ?: ""
    }

    /** Replaces the row's title. */
    fun setTitle(text: CharSequence?) {
        tvTitle.text = text
    }

    fun setTitleFont(@FontRes font: Int) {
        tvTitle.typeface = ResourcesCompat.getFont(context, font)
    }

    /** The value text view. */
    fun getInputView(): TextView = tvValue

    fun getLLContentView(): LinearLayout = llContent

    /** The chosen value's text ("" when none). */
    fun getArrowTitle_2(): String = arrowTitle
}
