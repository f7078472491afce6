package com.ralrofen.common.widget

import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Touch listener for a multi-line EditText inside a scroll view: while the text itself can still
 * scroll, the parent is kept from taking the gesture.
 */
class SolveEditTextScrollClash(private val editText: EditText) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (view.id == editText.id && canVerticalScroll()) {
            view.parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP)
        }
        return false
    }

    private fun canVerticalScroll(): Boolean {
        val layout = editText.layout ?: return false
        val range = layout.height - (editText.height - editText.compoundPaddingTop - editText.compoundPaddingBottom)
        return range > 0 && (editText.scrollY > 0 || editText.scrollY < range - 1)
    }
}
