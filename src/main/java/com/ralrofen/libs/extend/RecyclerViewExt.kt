package com.ralrofen.libs.extend

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.R

/*
 * Spacing for lists and grids. Callers name the same few settings in several ways, so the
 * functions below take each of those names; each is mapped to one of the settings described on
 * the function.
 */

/**
 * Adds [space] px between the items of a linear list.
 *
 * Settings (positional order first):
 * - orientation: [isHorizontal] (also [direction], [horizontal]); [verticalItemDecoration] true
 *   forces a vertical list. When none is given, or [isAdaptiveLayoutDirection] is true, the
 *   orientation of the list's LinearLayoutManager is used at layout time.
 * - gap size: [space] (also [size], [spaceSize], [dividerSize], [span], [withTop],
 *   [offsetHorizontal], [horizontalDividerHeight], [bottomSpaceSize]); 0 when none is given.
 * - gap before the first item: [includeFirst] (also [showFirst], [hasHeadSpace], [stickHead],
 *   [firstLastDivider], [dividerHasHeader]).
 * - gap after the last item: [includeLast] (also [showLast], [hasFootSpace], [stickEnd],
 *   [lastDivider], [bottom], [withEnd], [withBottom]).
 * - both outer gaps: [includeEdge] (also [margin], [dividerHasEdges]).
 * - [marginStart] / [marginEnd]: insets of every item on the cross axis (left/right of a
 *   vertical list, top/bottom of a horizontal one).
 * - drawing: the gaps are transparent, unless [color] is set (painted in that colour) or
 *   [forceDraw], [normalDivider] or [horizontalDividerHeight] ask for a drawn divider, which is
 *   painted in R.color.ext_item_divider.
 */
fun RecyclerView.addLinearItemDecoration(
    isHorizontal: Boolean? = null,
    space: Int? = null,
    includeFirst: Boolean = false,
    includeLast: Boolean = false,
    marginStart: Int = 0,
    marginEnd: Int = 0,
    isAdaptiveLayoutDirection: Boolean = false,
    verticalItemDecoration: Boolean? = null,
    dividerHasEdges: Boolean = false,
    dividerHasHeader: Boolean = false,
    direction: Boolean? = null,
    horizontal: Boolean? = null,
    size: Int? = null,
    spaceSize: Int? = null,
    dividerSize: Int? = null,
    span: Int? = null,
    withTop: Int? = null,
    offsetHorizontal: Int? = null,
    horizontalDividerHeight: Int? = null,
    bottomSpaceSize: Int? = null,
    showFirst: Boolean = false,
    hasHeadSpace: Boolean = false,
    stickHead: Boolean = false,
    firstLastDivider: Boolean = false,
    showLast: Boolean = false,
    hasFootSpace: Boolean = false,
    stickEnd: Boolean = false,
    lastDivider: Boolean = false,
    bottom: Boolean = false,
    withEnd: Boolean = false,
    withBottom: Boolean = false,
    includeEdge: Boolean = false,
    margin: Boolean = false,
    normalDivider: Boolean = false,
    forceDraw: Boolean = false,
    @ColorInt color: Int = 0
) {
    val orientation: Boolean? = when {
        isAdaptiveLayoutDirection -> null
        verticalItemDecoration == true -> false
        else -> isHorizontal ?: direction ?: horizontal
    }
    val gap = listOf(
        space, size, spaceSize, dividerSize, span, withTop, offsetHorizontal, horizontalDividerHeight, bottomSpaceSize
    ).firstOrNull { it != null } ?: 0
    val edges = includeEdge || margin || dividerHasEdges
    val first = edges || includeFirst || showFirst || hasHeadSpace || stickHead || firstLastDivider || dividerHasHeader
    val last = edges || includeLast || showLast || hasFootSpace || stickEnd || lastDivider || bottom || withEnd || withBottom
    val paintColor: Int? = when {
        color != 0 -> color
        forceDraw || normalDivider || horizontalDividerHeight != null -> ContextCompat.getColor(context, R.color.ext_item_divider)
        else -> null
    }
    addItemDecoration(LinearSpaceDecoration(orientation, gap, first, last, marginStart, marginEnd, paintColor))
}

/**
 * Spacing of a linear list: [space] between items, optionally before the first and after the
 * last; [crossStart]/[crossEnd] inset every item on the other axis. [horizontal] null follows
 * the LinearLayoutManager. [paintColor] non-null paints the gaps between items.
 */
private class LinearSpaceDecoration(
    private val horizontal: Boolean?,
    private val space: Int,
    private val includeFirst: Boolean,
    private val includeLast: Boolean,
    private val crossStart: Int,
    private val crossEnd: Int,
    @ColorInt paintColor: Int?
) : RecyclerView.ItemDecoration() {

    private val paint: Paint? = paintColor?.let { Paint().apply { color = it; style = Paint.Style.FILL } }

    private fun isHorizontal(parent: RecyclerView): Boolean =
        horizontal ?: ((parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL)

    private fun position(view: View, parent: RecyclerView): Int {
        val adapterPosition = parent.getChildAdapterPosition(view)
        return if (adapterPosition != RecyclerView.NO_POSITION) adapterPosition
        else (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = position(view, parent)
        val count = state.itemCount
        val before = if (position == 0 && includeFirst) space else 0
        val after = if (position < count - 1 || includeLast) space else 0
        if (isHorizontal(parent)) {
            val rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL
            outRect.set(if (rtl) after else before, crossStart, if (rtl) before else after, crossEnd)
        } else {
            val rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL
            outRect.set(if (rtl) crossEnd else crossStart, before, if (rtl) crossStart else crossEnd, after)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val paint = paint ?: return
        if (space <= 0) return
        val horizontal = isHorizontal(parent)
        val count = state.itemCount
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = position(child, parent)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val drawAfter = position < count - 1 || includeLast
            val drawBefore = position == 0 && includeFirst
            if (horizontal) {
                val top = child.top - params.topMargin
                val bottom = child.bottom + params.bottomMargin
                val right = child.right + params.rightMargin + Math.round(child.translationX)
                val left = child.left - params.leftMargin + Math.round(child.translationX)
                val rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL
                val drawRight = if (rtl) drawBefore else drawAfter
                val drawLeft = if (rtl) drawAfter else drawBefore
                if (drawRight) c.drawRect(right.toFloat(), top.toFloat(), (right + space).toFloat(), bottom.toFloat(), paint)
                if (drawLeft) c.drawRect((left - space).toFloat(), top.toFloat(), left.toFloat(), bottom.toFloat(), paint)
            } else {
                val left = child.left - params.leftMargin
                val right = child.right + params.rightMargin
                val bottom = child.bottom + params.bottomMargin + Math.round(child.translationY)
                val top = child.top - params.topMargin + Math.round(child.translationY)
                if (drawAfter) c.drawRect(left.toFloat(), bottom.toFloat(), right.toFloat(), (bottom + space).toFloat(), paint)
                if (drawBefore) c.drawRect(left.toFloat(), (top - space).toFloat(), right.toFloat(), top.toFloat(), paint)
            }
        }
    }
}

/**
 * Adds spacing between the cells of a grid: [horizontalSpacing] px between columns and
 * [verticalSpacing] px between rows, keeping all cells of a row the same width. The column
 * count is read from the GridLayoutManager at layout time (one column for other managers).
 *
 * Outer spacing (positional order first):
 * - [includeSides]: spacing also left of the first and right of the last column (also [leftD],
 *   [horizontal], [center]).
 * - [includeTop]: spacing above the first row (also [drawTop], [topSpace]).
 * - [includeBottom]: spacing below the last row (also [skipLast] = false).
 * - [includeEdge]: all four outer edges (also [parentEdge], [isBetween] = false, and [auto]
 *   together with [includeSides]).
 * - [horizontalGravityEnd]: columns are counted from the end edge (mirrors the offsets).
 * - [applySpec] false adds no spacing at all.
 */
fun RecyclerView.addGridItemDecoration(
    horizontalSpacing: Int,
    verticalSpacing: Int,
    includeSides: Boolean = false,
    includeTop: Boolean = false,
    includeBottom: Boolean = false,
    includeEdge: Boolean = false,
    parentEdge: Boolean = false,
    isBetween: Boolean = true,
    center: Boolean = false,
    leftD: Boolean = false,
    horizontal: Boolean = false,
    drawTop: Boolean = false,
    topSpace: Boolean = false,
    skipLast: Boolean = true,
    auto: Boolean = false,
    horizontalGravityEnd: Boolean = false,
    applySpec: Boolean = true
) {
    val allEdges = includeEdge || parentEdge || !isBetween || (auto && includeSides)
    val sides = allEdges || includeSides || leftD || horizontal || center
    val top = allEdges || includeTop || drawTop || topSpace
    val bottom = allEdges || includeBottom || !skipLast
    val decoration = if (applySpec) {
        GridSpaceDecoration(horizontalSpacing, verticalSpacing, sides, top, bottom, horizontalGravityEnd)
    } else {
        GridSpaceDecoration(0, 0, sides = false, top = false, bottom = false, mirror = false)
    }
    addItemDecoration(decoration)
}

/**
 * Equal-width grid spacing. For a vertical grid columns run across and rows down; for a
 * horizontal GridLayoutManager the two axes swap.
 */
private class GridSpaceDecoration(
    private val columnSpacing: Int,
    private val rowSpacing: Int,
    private val sides: Boolean,
    private val top: Boolean,
    private val bottom: Boolean,
    private val mirror: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        var position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            position = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        }
        val manager = parent.layoutManager as? GridLayoutManager
        val spanCount = manager?.spanCount ?: 1
        val lookup = manager?.spanSizeLookup
        val column = lookup?.getSpanIndex(position, spanCount) ?: 0
        val spanSize = lookup?.getSpanSize(position) ?: 1
        val row = lookup?.getSpanGroupIndex(position, spanCount) ?: position
        val lastRow = if (state.itemCount > 0) {
            lookup?.getSpanGroupIndex(state.itemCount - 1, spanCount) ?: (state.itemCount - 1)
        } else {
            0
        }
        val lastColumn = column + spanSize

        // Across: each cell takes its share of the spacing so all columns keep the same width.
        val start: Int
        val end: Int
        if (sides) {
            start = columnSpacing - column * columnSpacing / spanCount
            end = lastColumn * columnSpacing / spanCount
        } else {
            start = column * columnSpacing / spanCount
            end = columnSpacing - lastColumn * columnSpacing / spanCount
        }
        // Down: spacing above every row but the first, plus the optional outer rows.
        val above = if (row == 0) (if (top) rowSpacing else 0) else rowSpacing
        val below = if (row == lastRow && bottom) rowSpacing else 0

        val horizontalGrid = manager?.orientation == RecyclerView.HORIZONTAL
        val rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL
        if (horizontalGrid) {
            // Columns run down and rows across.
            val (first, second) = if (mirror) end to start else start to end
            val (left, right) = if (rtl) below to above else above to below
            outRect.set(left, first, right, second)
        } else {
            val flip = rtl != mirror
            outRect.set(if (flip) end else start, above, if (flip) start else end, below)
        }
    }
}
