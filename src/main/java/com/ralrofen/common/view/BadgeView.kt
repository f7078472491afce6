/*
 * A rounded red text view whose text comes from badgeNum; the look is fixed once in init, so
 * afterwards only the number changes.
 */
package com.ralrofen.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A small red dot with a count; counts over 99 show "99+".
 */
class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var badgeNum: Int = 0
        set(value) {
            field = value
            // Only the shown text is capped: badgeNum 150 stays 150 while the text reads "99+";
            // negative numbers print as they are.
            text = if (value > 99) "99+" else value.toString()
        }

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 10f
        val pad = (4 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A large radius gives fully rounded ends.
            cornerRadius = 100f
            setColor(Color.RED)
        }
    }
}
