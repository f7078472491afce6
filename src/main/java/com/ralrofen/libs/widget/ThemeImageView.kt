package com.ralrofen.libs.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import com.ralrofen.libs.R

/**
 * An image view whose icon can be painted in one fixed colour (attribute `fixedColor` or
 * [setFixedColor]), so the same icon can follow the page's colours.
 */
class ThemeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ThemeImageView, defStyleAttr, 0)
        if (a.hasValue(R.styleable.ThemeImageView_fixedColor)) {
            setFixedColor(a.getColor(R.styleable.ThemeImageView_fixedColor, 0))
        }
        a.recycle()
    }

    /** Paints the icon in [color], whatever colours the drawable has. */
    fun setFixedColor(@ColorInt color: Int) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
