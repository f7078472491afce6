/*
 * Reveals the actions by scrolling the whole layout sideways: scrollX runs from 0 (closed) to
 * menuWidth (fully open), bringing the actions laid out past the right edge into view. Measuring
 * adds the action widths up into menuWidth. During a drag the touch handlers move scrollX
 * directly; on release they hand off to the OverScroller, which computeScroll steps through frame
 * by frame. downX, downY, lastX and dragging are shared by onInterceptTouchEvent and onTouchEvent,
 * and reset on each ACTION_DOWN.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.OverScroller
import kotlin.math.abs

/**
 * A list row that slides left to reveal actions. The first child is the row's content and fills
 * the width; the other children are the actions, laid out one after another to the right of it.
 * A horizontal drag opens or closes the actions; taps reach the children as usual.
 */
class ConversationSwipeMenuLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    private val scroller = OverScroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var swipeEnable = true
    private var menuWidth = 0
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var dragging = false

    /** The actions are open (or opening). */
    var isExpand = false
        private set

    fun setSwipeEnable(enable: Boolean) {
        swipeEnable = enable
        if (!enable) quickClose()
    }

    fun smoothExpand() {
        isExpand = true
        // Scrolls by the distance left from wherever the drag stopped; from 40 px with a 120 px
        // menu it moves 80 px over 250 ms.
        scroller.startScroll(scrollX, 0, menuWidth - scrollX, 0, DURATION)
        invalidate()
    }

    fun smoothClose() {
        isExpand = false
        scroller.startScroll(scrollX, 0, -scrollX, 0, DURATION)
        invalidate()
    }

    /** Closes at once, without animation (e.g. before the row is reused). */
    fun quickClose() {
        // Aborting first stops a running animation from scrolling the row again after the jump.
        scroller.abortAnimation()
        scrollTo(0, 0)
        isExpand = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val content = getChildAt(0)
        if (content == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Only the content is measured against the parent's spec, so the actions never change this
        // view's size.
        measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0)
        val width = View.resolveSize(content.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec)
        val height = View.resolveSize(content.measuredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        // Every action is forced to the content's measured height, so the whole row lines up.
        val rowHeight = MeasureSpec.makeMeasureSpec(content.measuredHeight, MeasureSpec.EXACTLY)
        menuWidth = 0
        for (i in 1 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams
            // An action with an explicit pixel width gets exactly that width; any other setting,
            // wrap or match, is measured unconstrained at its natural width.
            val childWidth = if (lp.width > 0) MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
            else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            child.measure(childWidth, rowHeight)
            menuWidth += child.measuredWidth
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.layout(x, paddingTop, x + child.measuredWidth, paddingTop + child.measuredHeight)
            x += child.measuredWidth
        }
        // If the menu has become narrower since the last layout, the scroll is clamped so no blank
        // area stays in view.
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                dragging = false
                if (!scroller.isFinished) scroller.abortAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                // A move counts as a swipe only after it passes the touch slop and is more
                // horizontal than vertical, so vertical list scrolling still reaches the parent.
                if (swipeEnable && menuWidth > 0 && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                    dragging = true
                    // Stops the parent list from taking over the gesture while the row is being
                    // dragged.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                // A tap on the content while the actions are open only closes them.
                if (isExpand && ev.x < width - scrollX) {
                    smoothClose()
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Claiming the down only when swiping is enabled lets later moves reach this method
            // when no child took the touch.
            MotionEvent.ACTION_DOWN -> return swipeEnable
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    val dx = ev.x - downX
                    if (swipeEnable && menuWidth > 0 && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                        dragging = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // Until the slop is passed, small moves are consumed without scrolling.
                        return true
                    }
                }
                // A finger moving left grows scrollX; scrollX 30, lastX 200 and x 180 give 50,
                // clamped to the range 0 to menuWidth.
                val target = (scrollX + (lastX - ev.x)).toInt().coerceIn(0, menuWidth)
                scrollTo(target, 0)
                lastX = ev.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    // A release past half the menu opens it fully, otherwise it closes; with a 120
                    // px menu, 61 opens and 60 closes.
                    if (scrollX > menuWidth / 2) smoothExpand() else smoothClose()
                }
                dragging = false
                // Gives interception back to the parent for the next gesture.
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame moves to the scroller's current position and asks for another frame until
            // the animation ends.
            scrollTo(scroller.currX, 0)
            postInvalidateOnAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        // Closing on detach means a row that is attached again starts closed.
        quickClose()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val DURATION = 250
    }
}
