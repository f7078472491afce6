package com.ralrofen.common.widget.drag

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralrofen.common.data.entity.LuxyCaption

/**
 * One caption label on a luxury photo. While editable it can be dragged inside its parent; every
 * move reports the label's new top-left corner (pixels in the parent) to the move listeners.
 */
class DragView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var caption: LuxyCaption? = null
        private set
    private var editable = false
    private val moveListeners = mutableListOf<(Float, Float) -> Unit>()
    private var downX = 0f
    private var downY = 0f

    fun setCaption(caption: LuxyCaption, editable: Boolean) {
        this.caption = caption
        this.editable = editable
        text = caption.hashtag
    }

    fun addMoveChangeListener(listener: (x: Float, y: Float) -> Unit) {
        moveListeners += listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!editable) return super.onTouchEvent(event)
        val parentView = parent as? View ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX - x
                downY = event.rawY - y
            }
            MotionEvent.ACTION_MOVE -> {
                x = (event.rawX - downX).coerceIn(0f, (parentView.width - width).coerceAtLeast(0).toFloat())
                y = (event.rawY - downY).coerceIn(0f, (parentView.height - height).coerceAtLeast(0).toFloat())
                moveListeners.forEach { it(x, y) }
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
