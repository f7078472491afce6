package com.zyyoona7.wheel

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * Stand-in for the wheel picker of com.zyyoona7:wheelview (not served here): shows the selected
 * item; a tap moves to the next item (wrapping round) and reports it as a wheel turn.
 */
class WheelView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface OnWheelChangedListener {
        fun onWheelScroll(scrollOffsetY: Int)
        fun onWheelItemChanged(oldPosition: Int, newPosition: Int)
        fun onWheelSelected(position: Int)
        fun onWheelScrollStateChanged(state: Int)
    }

    private var data: List<T> = emptyList()
    private var listener: OnWheelChangedListener? = null

    /** -1 or a position past the end selects the first item. */
    var selectedItemPosition: Int = 0
        set(value) {
            field = if (value in data.indices) value else 0
            text = data.getOrNull(field)?.toString() ?: ""
        }

    init {
        gravity = Gravity.CENTER
        textSize = 20f
        setOnClickListener {
            if (data.isEmpty()) return@setOnClickListener
            val old = selectedItemPosition
            selectedItemPosition = (old + 1) % data.size
            listener?.onWheelItemChanged(old, selectedItemPosition)
            listener?.onWheelSelected(selectedItemPosition)
        }
    }

    fun setData(data: List<T>) {
        this.data = data
        selectedItemPosition = selectedItemPosition
    }

    fun setOnWheelChangedListener(listener: OnWheelChangedListener?) {
        this.listener = listener
    }
}
