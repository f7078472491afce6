package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.ralrofen.common.R

/**
 * The like heart: its drawable follows the selected state, and turning it on while shown plays a
 * short pop.
 */
class LikeAnimView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        if (drawable == null) setImageResource(R.drawable.mom_selector_like_heart)
    }

    override fun setSelected(selected: Boolean) {
        val becameLiked = selected && !isSelected
        super.setSelected(selected)
        if (becameLiked && isAttachedToWindow) playAnimation()
    }

    /** The short pop of a new like. */
    fun playAnimation() {
        animate().cancel()
        scaleX = 0.6f
        scaleY = 0.6f
        animate().scaleX(1f).scaleY(1f).setDuration(250).start()
    }
}
