/*
 * Snaps a list so the chosen item's start lands leftPosition pixels past the start padding,
 * instead of the centering PagerSnapHelper does. For a LinearLayoutManager, findSnapView picks the
 * child whose left edge is nearest leftPosition, and calculateDistanceToFinalSnap returns the
 * scroll that brings that child's start there. findTargetSnapPosition wraps the fling target into
 * the item range.
 */
package com.ralrofen.module_center

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class LoopPagerSnapHelper(private val leftPosition: Int = 0) : PagerSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val targetSnapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        val itemCount = layoutManager.getItemCount()
        if (itemCount == 0) return RecyclerView.NO_POSITION
        // With 5 items a target of 7 becomes 2; NO_POSITION (-1) stays -1 because Kotlin's % keeps
        // the sign of the dividend.
        return targetSnapPosition % itemCount
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return if (layoutManager is LinearLayoutManager) {
            findView(layoutManager)
        } else super.findSnapView(layoutManager)
    }

    /**
     * Compares each child's raw left edge, not its decorated start, with leftPosition; on a tie
     * the earlier child wins, and null children are skipped.
     */
    private fun findView(layoutManager: LinearLayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) return null
        var closestView: View? = null
        val targetDistance = leftPosition
        var closestDistance = Int.MAX_VALUE
        var i = 0
        while (i <= childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null) {
                val currentDistance = abs(child.left - targetDistance)
                if (currentDistance < closestDistance) {
                    closestDistance = currentDistance
                    closestView = child
                }

            }
            i++
        }
        return closestView
    }

    /**
     * The vertical distance is 0 for a list that only scrolls horizontally, and the horizontal
     * distance is 0 for one that only scrolls vertically.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        out[0] = if (layoutManager.canScrollHorizontally()) distanceToStart(targetView, getHorizontalHelper(layoutManager)) else 0
        out[1] = if (layoutManager.canScrollVertically()) distanceToStart(targetView, getVerticalHelper(layoutManager)) else 0
        return out
    }


    /**
     * A decorated start of 120, padding of 16 and leftPosition of 40 give 64, so after scrolling
     * the item starts at 56, which is 40 past the padding.
     */
    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding - leftPosition
    }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return OrientationHelper.createHorizontalHelper(layoutManager)
    }


    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return OrientationHelper.createVerticalHelper(layoutManager)
    }

}
