/*
 * Measures children into wrapped rows and records in lineNumList how many children landed on each
 * row. onLayout then places the children by replaying those counts, so it depends on the measure
 * pass just before it over the same children. Rows beyond maxLines still count in lineNumList but
 * add no height. Their children get empty bounds at the origin. The layout-params overrides make
 * sure every child carries MarginLayoutParams, which both passes cast to.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right, wrapping to a new line when one is full; [specifyLines]
 * limits the lines shown (children past them are hidden).
 */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    /**
     * Int.MAX_VALUE means no limit; 0 or less hides every child and leaves only the padding as
     * height.
     */
    private var maxLines = Int.MAX_VALUE
    private val lineNumList = mutableListOf<Int>()

    /** Shows at most [lines] lines. */
    fun specifyLines(lines: Int) {
        maxLines = lines
        // The measured height and which children get real bounds both depend on maxLines, so both
        // passes must run again.
        requestLayout()
    }

    /** The number of children on each line, as of the last measure (all lines, shown or not). */
    fun getLineNumList(): List<Int> = lineNumList

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // With no width limit no row ever wraps, so every visible child sits on one line.
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        lineNumList.clear()
        var lineWidth = 0
        var lineHeight = 0
        var height = 0
        var count = 0
        var maxWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // measureChildWithMargins subtracts this view's padding and the child's margins
            // itself, so 0 is passed as the space already used.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // count > 0 puts a child wider than the whole row on a row of its own instead of
            // leaving an empty row first. Example: width 300 and child widths 120, 120, 120: the
            // third makes 360 > 300, so the list becomes [2] and ends as [2, 1].
            if (count > 0 && !unbounded && lineWidth + w > width) {
                lineNumList += count
                // After the append, size is this row's 1-based number, so only rows 1 to maxLines
                // add height.
                if (lineNumList.size <= maxLines) height += lineHeight
                lineWidth = 0; lineHeight = 0; count = 0
            }
            lineWidth += w
            lineHeight = maxOf(lineHeight, h)
            maxWidth = maxOf(maxWidth, lineWidth)
            count++
        }
        if (count > 0) {
            lineNumList += count
            if (lineNumList.size <= maxLines) height += lineHeight
        }
        // Only an exact width is taken as given; otherwise the widest row plus padding is
        // reported.
        val measuredWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(widthMeasureSpec)
        else maxWidth + paddingLeft + paddingRight
        setMeasuredDimension(measuredWidth, resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        var y = paddingTop
        var line = 0
        var inLine = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            // A row ends once it holds as many children as measure counted for it. GONE children
            // are skipped in both passes so the counts line up.
            if (line < lineNumList.size && inLine == lineNumList[line]) {
                line++; inLine = 0
                x = paddingLeft; y += lineHeight; lineHeight = 0
            }
            if (line >= maxLines) {
                // These children keep their visibility, so they still take part in the next
                // measure.
                child.layout(0, 0, 0, 0)
                continue
            }
            val left = x + lp.leftMargin
            val top = y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += child.measuredWidth + lp.leftMargin + lp.rightMargin
            lineHeight = maxOf(lineHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
            inLine++
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams =
        if (p == null) generateDefaultLayoutParams() else MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
