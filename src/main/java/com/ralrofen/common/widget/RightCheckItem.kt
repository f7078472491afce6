package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.ralrofen.common.R

/**
 * A settings row with a title (android:text or [titleView]), an optional Gold tag ([needGold]) and
 * a switch ([checkView]). [addCheckListener] hears the user's taps on the switch, not [setChecked].
 */
class RightCheckItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val titleView: TextView = TextView(context)
    private val goldView = TextView(context)
    @get:JvmName("checkViewOf")
    val checkView: CompoundButton = SwitchCompat(context)
    private val checkListeners = mutableListOf<(Boolean) -> Unit>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        minimumHeight = (52 * density).toInt()
        setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        titleView.text = a.getText(0)
        a.recycle()
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_theme))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        goldView.text = context.getString(R.string.set2_label_gold)
        goldView.setTextColor(0xFFFFFFFF.toInt())
        goldView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        goldView.setBackgroundResource(R.drawable.app2_bg_gold_tag)
        goldView.setPadding((6 * density).toInt(), 0, (6 * density).toInt(), 0)
        goldView.visibility = View.GONE
        addView(goldView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginEnd = (8 * density).toInt()
        })

        addView(checkView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        checkView.setOnClickListener { val checked = checkView.isChecked; checkListeners.forEach { it(checked) } }
    }

    fun setChecked(checked: Boolean) {
        checkView.isChecked = checked
    }

    fun isChecked(): Boolean = checkView.isChecked

    @get:JvmName("checkedState")
    @set:JvmName("setCheckedState")
    var isChecked: Boolean
        get() = checkView.isChecked
        set(value) = setChecked(value)

    fun getCheckView(): CompoundButton = checkView

    /** Called with the new state each time the user taps the switch; it replaces an earlier one (screens set it again on resume). */
    fun addCheckListener(listener: (Boolean) -> Unit) {
        checkListeners.clear()
        checkListeners += listener
    }

    /** Shows the Gold tag: the option needs a Gold membership. */
    fun needGold(need: Boolean) {
        goldView.visibility = if (need) View.VISIBLE else View.GONE
    }
}
