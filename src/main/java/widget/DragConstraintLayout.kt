/*
 * Hands touch handling to a ViewDragHelper once one is set with setDragHelper; until then it
 * behaves as a plain ConstraintLayout. The helper decides interception, takes every touch event
 * and drives settle animations through computeScroll.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.widget.ViewDragHelper

/** A ConstraintLayout whose children can be dragged by the [ViewDragHelper] it is given. */
class DragConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var dragHelper: ViewDragHelper? = null

    fun setDragHelper(helper: ViewDragHelper) {
        dragHelper = helper
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        dragHelper?.shouldInterceptTouchEvent(ev) ?: super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val helper = dragHelper ?: return super.onTouchEvent(event)
        helper.processTouchEvent(event)
        // Returning true keeps the gesture's later events coming here, so the helper sees the
        // whole drag.
        return true
    }

    override fun computeScroll() {
        if (dragHelper?.continueSettling(true) == true) postInvalidateOnAnimation()
    }
}
